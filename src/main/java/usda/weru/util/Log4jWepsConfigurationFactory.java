package usda.weru.util;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Order;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.FilterComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.LoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.RootLoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.apache.logging.log4j.core.config.plugins.Plugin;

/**
 * This custom log4j configuration factory will provide a base set of appenders
 * to the system that point to base log files. These appenders can then be
 * adjusted to point to a more specific log file.
 */
@Plugin(name = "Log4jWepsConfigurationFactory", category = ConfigurationFactory.CATEGORY)
@Order(100)
public class Log4jWepsConfigurationFactory extends ConfigurationFactory {

    /**
     * The wildcard entry lets this factory claim configuration sources of any type.
     */
    public static final String[] SUFFIXES = new String[]{".xml", "*"};
    protected static Log4jWepsConfigurationFactory currentFactory = null;

    /**
     * Default Constructor.
     */
    public Log4jWepsConfigurationFactory() {
        // Each construction replaces the shared instance, so getCurrentFactory returns the most
        // recently constructed factory.
        Log4jWepsConfigurationFactory.currentFactory = this;
    }


    /**
     * Get the current factory instance. Immediately after construction
     * by log4j, should be == to the object created by log4j.
     * @return current factory instance or null if not set.
     */
    public static Log4jWepsConfigurationFactory getCurrentFactory() {
        return(currentFactory);
    }

    @Override
    public Configuration getConfiguration(final LoggerContext loggerContext, final ConfigurationSource source) {

        // The source is never read. Every context gets the same built configuration, which logs to
        // a fixed file under the system temp directory.
        String logFileName = FileUtils.getTempDirectoryPath() + "/WepsBootTemp/logNew/WebStartBoot.log";
        File temp = new File(logFileName);
        File parent = temp.getParentFile();
        // The result is ignored because mkdirs also returns false when the directory already
        // exists. The file appender needs the directory to be present.
        boolean ignore = parent.mkdirs();

        ConfigurationBuilder<BuiltConfiguration> builder = getConfigBuilder(logFileName);

        return builder.build();

    }



    /**
     * Shared by the initial load and updateLogFileName, so a rename rebuilds the same appenders
     * and loggers with only the file path changed.
     */
    ConfigurationBuilder<BuiltConfiguration> getConfigBuilder(String logFileName) {
        ConfigurationBuilder<BuiltConfiguration> builder = newConfigurationBuilder();


        LayoutComponentBuilder consolePattern = builder.newLayout("PatternLayout");
        consolePattern.addAttribute("pattern", "%-5level %logger{36}:%L %msg%n");
        // Events at WARN or above are accepted and the rest denied, so the console shows only
        // warnings and errors while the root passes everything.
        FilterComponentBuilder consoleLevelFilter = builder.newFilter("ThresholdFilter", Filter.Result.ACCEPT, Filter.Result.DENY);
        consoleLevelFilter.addAttribute("level", Level.WARN);

        AppenderComponentBuilder console = builder.newAppender("stdout", "Console");
        console.add(consolePattern);
        console.addComponent(consoleLevelFilter);
        builder.add(console);


        LayoutComponentBuilder filePattern = builder.newLayout("PatternLayout");
        filePattern.addAttribute("pattern", "%d{HH:mm:ss.SSS} %-5level %logger{36}:%L %msg%n");
        FilterComponentBuilder fileLevelFilter = builder.newFilter("ThresholdFilter", Filter.Result.ACCEPT, Filter.Result.DENY);
        fileLevelFilter.addAttribute("level", Level.DEBUG);

        AppenderComponentBuilder file = builder.newAppender("WepsLogFile", "File");
        file.addAttribute("fileName", logFileName);
        // Each build truncates the target file, including rebuilds from updateLogFileName.
        file.addAttribute("append", false);
        file.add(filePattern);
        file.add(fileLevelFilter);
        builder.add(file);


        // Create the root logger, which is what other loggers will be added to.
        RootLoggerComponentBuilder rootLogger = builder.newRootLogger(Level.ALL);
        rootLogger.add(builder.newAppenderRef("stdout"));
        rootLogger.add(builder.newAppenderRef("WepsLogFile"));
        builder.add(rootLogger);


        // The Null appender discards events. With additivity off, the two packages below never
        // reach the console or the log file.
        AppenderComponentBuilder junkfile = builder.newAppender("WepsJunkFile", "Null");
        builder.add(junkfile);

        LoggerComponentBuilder httpChildLogger = builder.newLogger("org.apache.http", Level.ALL);
        httpChildLogger.addAttribute("additivity", false);
        httpChildLogger.add(builder.newAppenderRef("WepsJunkFile"));
        builder.add(httpChildLogger);


        LoggerComponentBuilder tzChildLogger = builder.newLogger("de.schlichtherle.truezip.fs.sl", Level.ALL);
        tzChildLogger.addAttribute("additivity", false);
        tzChildLogger.add(builder.newAppenderRef("WepsJunkFile"));
        builder.add(tzChildLogger);

        return(builder);
    }



    @Override
    public String[] getSupportedTypes() {
        return SUFFIXES;
    }




    /**
     * Set the logging off.
     */
    public void setLoggingOff() {
        // get the log4j local (RootLogger) configuration
        final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        final Configuration config = ctx.getConfiguration();
        // An empty name selects the root logger config. The two package loggers keep their own
        // level and appender.
        final LoggerConfig loggerConfig = config.getLoggerConfig("");
        // turn log off
        loggerConfig.setLevel(Level.OFF);
        // apply it
        ctx.updateLoggers();
    }



    /**
     * Set the logging on.
     */
    public void setLoggingOn() {
        // get the log4j local (RootLogger) configuration
        final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        final Configuration config = ctx.getConfiguration();
        final LoggerConfig loggerConfig = config.getLoggerConfig("");
        // turn log on
        loggerConfig.setLevel(Level.ALL);
        // apply it
        ctx.updateLoggers();
    }



    /**
     * Set the logging file appender to the file with the given name.
     */
    public void updateLogFileName(String newName) {
        // get the log4j local (RootLogger) configuration
        final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);

        // A full rebuild resets the root level to ALL, which undoes setLoggingOff. The parent
        // directory of newName must already exist, since only getConfiguration creates one.
        ConfigurationBuilder<BuiltConfiguration> builder = getConfigBuilder(newName);
        ctx.setConfiguration(builder.build());
    }


}
