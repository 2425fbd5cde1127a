package usda.weru.bootstrap.boot;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Scanner;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarInstaller {

    private String launchJarList = "https://downloads.example/wepstart/NRCS_pre_release/WebStartGui/launch-weps-NRCS_pre_release.jnlp";
    private String bootJarList = "https://downloads.example/wepstart/NRCS_pre_release/WebStartBoot/boot-weps-NRCS_pre_release.jnlp";

    private String launchFileLocation = "/AppData/Roaming/.weps/NRCS_pre_release/WepsBoot/WebStartBoot/launch-local-weps-NRCS_pre_release.jnlp";
    private String bootFileLocation = "/AppData/Roaming/.weps/NRCS_pre_release/WepsBoot/WebStartBoot/boot-local-weps-NRCS_pre_release.jnlp";
    private String wepsGuiLocation = "/AppData/Roaming/.weps/NRCS_pre_release/Data/bin/Java/weps.gui-webstart.jar";
    private String jnlpFolder = "/AppData/Roaming/.weps/NRCS_pre_release/WepsBoot/WebStartBoot/";

    private String launchJnlp = "launch-local-weps-NRCS_pre_release.jnlp";
    private String bootJnlp = "boot-local-weps-NRCS_pre_release.jnlp";
    private String wepsName = "weps.gui-webstart.jar";
    
    private static String codebase;
    
    private String libDir;
    private int numLibs; //The number of libraries that need to be installed.
    
    private static int connectionTimeout = 10;

    ArrayList<String> libs;
    private String buildName = "NRCS_pre_release";
    
    private String newBootVersion;
    private String oldBootVersion;
    
    private String wepsExecutable;

    private ArrayList<Integer> oldVersionArray;
    private ArrayList<Integer> newVersionArray;
    
    private static Boot boot;
    private boolean bypassingUpdate;

    /**
     * Creates a new JarInstaller object and also performs the required build
     * operations. If the type of build isn't recognized, the default paths
     * are kept.
     *
     * @param codebase - This is the codeBase from the server jnlp file.
     * 
     * @param libDir - The directory to download the jar files.
     * 
     * @param buildName. The name of the build you are installing (NRCS_pre_release, NRCS_release, ARS_pre_release, ARS_release, etc).
     * 
     * @param bootInstance - The Boot object reference so we can communicate
     *                       with the GUI.
     * 
     * @param noServerDownload - A flag to determine if the launching script is
     *                           telling boot to just launch the WEPS GUI
     *                           locally. This disables much of the download
     *                           ability as the user is launching WEPS locally.
     */
    public JarInstaller(final String codebase, final String libDir, final String buildName, final Boot bootInstance, final boolean noServerDownload) {
        
        libs = new ArrayList<>();
        oldVersionArray = new ArrayList<>();

        oldVersionArray.add(-1);
        oldVersionArray.add(-1);
        oldVersionArray.add(-1);
        newVersionArray = new ArrayList<>();
        newVersionArray.add(0);
        newVersionArray.add(0);
        newVersionArray.add(0);
        
        this.buildName = buildName;
        
        launchFileLocation = System.getProperty("user.home") + launchFileLocation;
        bootFileLocation = System.getProperty("user.home") + bootFileLocation;
        jnlpFolder = System.getProperty("user.home") + jnlpFolder;
        
        wepsGuiLocation = System.getProperty("user.home") + wepsGuiLocation;
        
        JarInstaller.codebase = codebase;
        this.bypassingUpdate = noServerDownload;

        //Set the library directory
        this.libDir = libDir;
        
        File libDirectory = new File(libDir);
        switchBuilds();
        
        //If we aren't bypassing the server, make sure all directories exist.
        if (noServerDownload == false) {

            if (libDirectory.exists() == false) {
                System.out.println("Making the lib directory");
                libDirectory.mkdirs();
            }

            File jnlpDirectory = new File(this.jnlpFolder);
            if (!jnlpDirectory.exists()) {
                System.out.println("Making the jnlp directory");
                jnlpDirectory.mkdirs();
            }
        }
        
        //Set the WEPS executable location.
        wepsExecutable = this.libDir.substring(0, this.libDir.lastIndexOf("lib")) + wepsName;
        System.out.println("WEPS jar executable location: " + wepsExecutable);
        
        JarInstaller.boot = bootInstance;
    }
    
    /**
     * Installs the libraries listed in the downloaded launch jnlp file, if a
     * library update is required.
     * 
     * Note that this requires an internet connection
     *
     * @return true if the library download and installation was OK.
     */
    public boolean install() {
        return install(parseServerList());
    }
    
    /**
     * This will return the boot jnlp file which is the boot-local-weps-<buildName>.jnlp
     * file.
     * 
     * @return the boot JNLP file instance.
     */
    public File getBootJNLP() {
        return new File(bootFileLocation);
    }

    /**
     * This will return the launch jnlp file which is the launch-local-weps-<buildName>.jnlp
     * file.
     *
     * @return the launch JNLP file instance.
     */
    public File getLaunchJNLP() {
        return new File(launchFileLocation);
    }
    
    /**
     * This is used by Boot to set the proper codebase after the server jnlp
     * is downloaded.
     * 
     * @param newCodebase - The codebase downloaded from the server.
     */
    public static void setCodebase(final String newCodebase) {
        codebase = newCodebase;
    }
    
    /**
     * Switches the jnlp URLs and local jnlp file names to the international build.
     */
    public void setIntl() {
        System.out.println("JarInstaller: Setting International mode.");
        
        //ARS_daily
        launchJarList = "https://downloads.example/wepstart/ARS_daily/WebStartGui/launch-weps-ARS_daily_Intl.jnlp";
        launchFileLocation = launchFileLocation.replace(".jnlp", "_intl.jnlp");
        launchJnlp = launchJnlp.replace(".jnlp", "_intl.jnlp");

        bootJarList = "https://downloads.example/wepstart/ARS_daily/WebStartBoot/boot-weps-ARS_daily_Intl.jnlp";
        bootFileLocation = bootFileLocation.replace(".jnlp", "_intl.jnlp");
        bootJnlp = bootJnlp.replace(".jnlp", "_intl.jnlp");
    }
    
    /**
     * This just installs the jnlps. 
     * 
     * @return - True if the server jnlp exists and was downloaded.
     */
    public boolean installJNLPs() {
        getVersion(false);
        
        System.out.println("Downloading " + launchJarList + " to " + launchFileLocation);
        
        //First we download the launch jnlp file, which lists the libraries.
        if (downloadJnlp(launchJarList, launchFileLocation) == false) {
            return false;
        }
        
        //Now we download the boot jnlp file, which contains the boot version.
        if (downloadJnlp(bootJarList, bootFileLocation) == false) {
            return false;
        }
        
        getVersion(true);

        System.out.println("Old Boot Version: " + oldBootVersion);
        System.out.println("New Boot Version: " + newBootVersion);
        
        Boot.updateBootDialog("Previously installed Boot Version obtained from jnlp file: " + oldBootVersion + "\n");
        Boot.updateBootDialog("Downloaded Boot Version obtained from jnlp file: " + newBootVersion + "\n");
        
        return true;
    }

    /**
     * This method is used internally to install the libraries. It should only
     * be access through install().
     *
     * @param urls - A LinkedList of all the URLs to be downloaded.
     * 
     * @return true if the library download and installation was OK.
     */
    private boolean install(LinkedList<URL> urls) {
        
        //Only download the libraries if an update is required.
        if (urls != null && libraryUpdateRequired() == true) {
            
            Boot.updateBootDialog("Installing Libraries: (0/" + numLibs + ")\n");
            
            int counter = 1;
            boolean installed = true;
            System.out.println("Codebase URL: " + codebase);
            //Now download the libraries.
            for (URL url : urls) {
                
                Boot.replaceLastLine("Installing Libraries: (" + counter + "/" + numLibs + ")\n");
                counter++;
                installed = installJar(url) && installed;
            }
            Boot.updateBootDialog(installed ? "Library installation complete.\n" : "ERROR: Library installation failed.\n");
            return installed;
        }
        
        return false;
    }

    /**
     * This returns the library installation URLs.
     *
     * @param useDefault - A flag to indicate if the default library install
     *                    manifest should be used. If true, the default manifest
     *                    is used. If false, the library manifest is obtained
     *                    from the server.
     *
     * @return a LinkedList of the library installtion URLS.
     */
    public LinkedList<URL> getInstallList(boolean useDefault) {
        LinkedList<URL> installList = new LinkedList<>();

        if (useDefault) {
            setDefaultLibList();
            installList = getCompleteInstallList();
        } else {
            installList = parseServerList();
        }

        return installList;
    }

    /**
     * This parses the jnlp file to obtain the various library jars that need to
     * be downloaded in order to run WEPS.
     *
     * @return A LinkedList of the various library jars that need to be
     * downloaded.
     */
    private LinkedList<URL> parseServerList() {

        try {
            System.out.println("Using the jnlp list.");

            //Get the jnlps that tell boot the correct code and what to download.
            File serverList = new File(launchFileLocation);
            
            Scanner in = new Scanner(serverList);

            //Read the library jar entries from the launch jnlp.
            while (in.hasNext()) {

                String line = in.nextLine();

                //Collect each library entry.
                if (line.contains("<jar href=\"") == true && line.contains("weps.gui-webstart.jar") == false) {

                    line = line.replace("<jar href=\"", "");
                    line = line.replace("\"/>", "");
                    line = line.replace("\" main=\"true", "");
                    line = line.trim();
                    
                    libs.add(line);
                }
            }

            in.close();
            libs = removeDupes(libs);

            //Get the number of libs to be installed for progress reports.
            numLibs = libs.size();

            return getCompleteInstallList();
        } catch (FileNotFoundException fnf) {
            System.out.println("ERROR: Library list not properly downloaded from the server.");
        }
        return null;
    }

    
    /**
     * This downloads the WEPS executable jar. If an old one exists, its
     * version is read before and the new version after the download.
     */
    public void downloadWepsExecutable() {
        File wepsExecutableFile = new File(wepsExecutable);
        if (wepsExecutableFile.exists() == true) {
            extractAndReadBuildProperties(true);

            //Download the new version.
            try {
                URL wepsURL = new URL(codebase + wepsName);
                installJar(wepsURL);
            } catch (MalformedURLException mue) {
                System.err.println("ERROR: Unable to download WEPS executable jar.");
            }
            extractAndReadBuildProperties(false);
        } else {
            try {
                URL wepsURL = new URL(codebase + wepsName);
                installJar(wepsURL);
            } catch (MalformedURLException mue) {
                System.err.println("ERROR: Unable to download WEPS executable jar.");
            }
        }
    }

    /**
     * This method extracts and reads the build.properties files. This method
     * also calls setVersionNumbers() to parse the contents of the
     * build.properties file.
     *
     * @param oldVersion - A flag to determine which version numbers we are 
     *                     checking for. true if it's the old version number.
     *                     false if it's the new version number.
     */
    private void extractAndReadBuildProperties(boolean oldVersion) {

        try (JarFile jar = new JarFile(wepsExecutable)) {
            Enumeration<JarEntry> contents = jar.entries();
            
            while (contents.hasMoreElements()) {
                JarEntry file = contents.nextElement();
                if (file.getName().contains("build.properties")) {
                    File f = new File(libDir + File.separator + file.getName());
                    
                    // Get the InputStream for reading the file out of the zip file.
                    // Create the output stream as the new file on the file system.
                    try (InputStream is = jar.getInputStream(file);
                            FileOutputStream fos = new FileOutputStream(f)) {
                        // Write out all the bytes from the input stream to the file.
                        while (is.available() > 0) {  
                            fos.write(is.read());
                        }
                    }
                }
            }

            setVersionNumbers(oldVersion);
        } catch (FileNotFoundException fnf) {
            System.out.println("ERROR: The WEPS jar executable can't be found.");
        } catch (IOException io) {
            System.out.println("ERROR: The WEPS jar executable can't be read.");
        }
    }

    /**
     * This is where the build.properties files are opened and processed to
     * determine the version numbers (major version number etc)
     *
     * @param oldVersion - A flag to determine which version numbers we are 
     *                     checking for. true if it's the old version number.
     *                     false if it's the new version number.
     */
    private void setVersionNumbers(boolean oldVersion) {
        //Once we extract the build.properties file, we read the version info.
        File buildFile = new File(libDir + "/build.properties");

        try (Scanner in = new Scanner(buildFile)) {

            while (in.hasNextLine()) {
                String line = in.nextLine();
                
                if (line.contains("version.major")) {
                    Integer i = Integer.parseInt(line.replace("version.major=", ""));
                    if (oldVersion) {
                        oldVersionArray.set(0, i);
                    } else {
                        newVersionArray.set(0, i);
                    }
                } else if (line.contains("version.minor")) {
                    Integer i = Integer.parseInt(line.replace("version.minor=", ""));
                    if (oldVersion) {
                        oldVersionArray.set(1, i);
                    } else {
                        newVersionArray.set(1, i);
                    }
                } else if (line.contains("version.release")) {
                    Integer i = Integer.parseInt(line.replace("version.release=", ""));
                    if (oldVersion) {
                        oldVersionArray.set(2, i);
                    } else {
                        newVersionArray.set(2, i);
                    }
                }
            }

            if (oldVersion) {
                System.out.println("Old WEPS GUI Version: " + oldVersionArray.get(0) + "." + oldVersionArray.get(1) + "." + oldVersionArray.get(2));
            } else {
                System.out.println("New WEPS GUI Version: " + newVersionArray.get(0) + "." + newVersionArray.get(1) + "." + newVersionArray.get(2));
            }
        } catch (FileNotFoundException fnf) {
            System.err.println("ERROR: Unable to discern WEPS GUI data version.");
        }
    }

    /**
     * Removes all the duplicate entries from the library list and maintains
     * their order.
     *
     * @param oldList - The ArrayList with duplicate entries.
     *
     * @return the new ArrayList has all the duplicates removed.
     */
    private ArrayList<String> removeDupes(ArrayList<String> oldList) {
        ArrayList<String> newList = new ArrayList<>();

        for (int i = 0; i < oldList.size(); i++) {
            
            if (!newList.contains(oldList.get(i)) ){
                newList.add(oldList.get(i));
            }
        }

        return newList;
    }

    /**
     * This compiles all the libs into a LinkedList of URLs by prepending the
     * codebase.
     *
     * @return a LinkedList with all the URLs of all the libraries that need to
     * be downloaded.
     */
    private LinkedList<URL> getCompleteInstallList() {
        LinkedList<URL> urls = new LinkedList<>();

        try {
            for (String s : libs) {
                URL url = new URL(codebase + s);
                urls.add(url);
            }
        } catch (MalformedURLException mue) {
            System.err.println("ERROR: Unable to generate default list of WEPS libraries.");
        }
        return urls;
    }

    /**
     * This loads the libs ArrayList with all the library names. These names get
     * prepended with the codebase URL when downloading to ensure we have the
     * correct URL path.
     */
    private void setDefaultLibList() {
        System.err.println("WARNING: The library download manifest is being generated from the internal hardcoded list, which may be out of date.");
        
        //This fills the libs ArrayList with the default libraries.
        libs.add("lib/cdm-4.6.11.jar");
        libs.add("lib/ecj-4.5.1.jar");
        libs.add("lib/ejml-ddense-0.34.jar");
        libs.add("lib/gt-app-schema-21.3.jar");
        libs.add("lib/gt-app-schema-resolver-21.3.jar");
        libs.add("lib/gt-arcgrid-21.3.jar");
        libs.add("lib/gt-arcsde-21.3.jar");
        libs.add("lib/gt-arcsde-common-21.3.jar");
        libs.add("lib/gt-brewer-21.3.jar");
        libs.add("lib/gt-charts-21.3.jar");
        libs.add("lib/gt-complex-21.3.jar");
        libs.add("lib/gt-coverage-21.3.jar");
        libs.add("lib/gt-coverage-api-21.3.jar");
        libs.add("lib/gt-cql-21.3.jar");
        libs.add("lib/gt-css-21.3.jar");
        libs.add("lib/gt-csv-21.3.jar");
        libs.add("lib/gt-epsg-extension-21.3.jar");
        libs.add("lib/gt-epsg-hsql-21.3.jar");
        libs.add("lib/gt-feature-pregeneralized-21.3.jar");
        libs.add("lib/gt-geobuf-21.3.jar");
        libs.add("lib/gt-geojson-21.3.jar");
        libs.add("lib/gt-geojsondatastore-21.3.jar");
        libs.add("lib/gt-geometry-21.3.jar");
        libs.add("lib/gt-geopkg-21.3.jar");
        libs.add("lib/gt-geotiff-21.3.jar");
        libs.add("lib/gt-graph-21.3.jar");
        libs.add("lib/gt-grassraster-21.3.jar");
        libs.add("lib/gt-grib-21.3.jar");
        libs.add("lib/gt-grid-21.3.jar");
        libs.add("lib/gt-gtopo30-21.3.jar");
        libs.add("lib/gt-image-21.3.jar");
        libs.add("lib/gt-imageio-ext-gdal-21.3.jar");
        libs.add("lib/gt-imagemosaic-21.3.jar");
        libs.add("lib/gt-imagemosaic-jdbc-21.3.jar");
        libs.add("lib/gt-imagepyramid-21.3.jar");
        libs.add("lib/gt-jdbc-21.3.jar");
        libs.add("lib/gt-jdbc-db2-21.3.jar");
        libs.add("lib/gt-jdbc-h2-21.3.jar");
        libs.add("lib/gt-jdbc-hana-21.3.jar");
        libs.add("lib/gt-jdbc-mysql-21.3.jar");
        libs.add("lib/gt-jdbc-oracle-21.3.jar");
        libs.add("lib/gt-jdbc-postgis-21.3.jar");
        libs.add("lib/gt-jdbc-sqlserver-21.3.jar");
        libs.add("lib/gt-jdbc-teradata-21.3.jar");
        libs.add("lib/gt-jp2k-21.3.jar");
        libs.add("lib/gt-jts-wrapper-21.3.jar");
        libs.add("lib/gt-main-21.3.jar");
        libs.add("lib/gt-mbstyle-21.3.jar");
        libs.add("lib/gt-mbtiles-21.3.jar");
        libs.add("lib/gt-metadata-21.3.jar");
        libs.add("lib/gt-mongodb-21.3.jar");
        libs.add("lib/gt-netcdf-21.3.jar");
        libs.add("lib/gt-opengis-21.3.jar");
        libs.add("lib/gt-process-21.3.jar");
        libs.add("lib/gt-process-feature-21.3.jar");
        libs.add("lib/gt-process-geometry-21.3.jar");
        libs.add("lib/gt-process-raster-21.3.jar");
        libs.add("lib/gt-property-21.3.jar");
        libs.add("lib/gt-referencing-21.3.jar");
        libs.add("lib/gt-render-21.3.jar");
        libs.add("lib/gt-s3-geotiff-21.3.jar");
        libs.add("lib/gt-sample-data-21.3.jar");
        libs.add("lib/gt-sample-data-access-21.3.jar");
        libs.add("lib/gt-shapefile-21.3.jar");
        libs.add("lib/gt-solr-21.3.jar");
        libs.add("lib/gt-svg-21.3.jar");
        libs.add("lib/gt-swing-21.3.jar");
        libs.add("lib/gt-tile-client-21.3.jar");
        libs.add("lib/gt-transform-21.3.jar");
        libs.add("lib/gt-validation-21.3.jar");
        libs.add("lib/gt-wfs-ng-21.3.jar");
        libs.add("lib/gt-wms-21.3.jar");
        libs.add("lib/gt-wmts-21.3.jar");
        libs.add("lib/gt-wps-21.3.jar");
        libs.add("lib/gt-xml-21.3.jar");
        libs.add("lib/gt-xsd-core-21.3.jar");
        libs.add("lib/gt-xsd-csw-21.3.jar");
        libs.add("lib/gt-xsd-fes-21.3.jar");
        libs.add("lib/gt-xsd-filter-21.3.jar");
        libs.add("lib/gt-xsd-gml2-21.3.jar");
        libs.add("lib/gt-xsd-gml3-21.3.jar");
        libs.add("lib/gt-xsd-kml-21.3.jar");
        libs.add("lib/gt-xsd-ows-21.3.jar");
        libs.add("lib/gt-xsd-sld-21.3.jar");
        libs.add("lib/gt-xsd-wcs-21.3.jar");
        libs.add("lib/gt-xsd-wfs-21.3.jar");
        libs.add("lib/gt-xsd-wms-21.3.jar");
        libs.add("lib/gt-xsd-wmts-21.3.jar");
        libs.add("lib/gt-xsd-wps-21.3.jar");
        libs.add("lib/gt-ysld-21.3.jar");
        libs.add("lib/hsqldb-2.4.1.jar");
        libs.add("lib/iText-2.1.7.jar");
        libs.add("lib/jai_codec-1.1.3.jar");
        libs.add("lib/jai_core-1.1.3.jar");
        libs.add("lib/jai_imageio-1.1.jar");
        libs.add("lib/jasperreports-6.17.0.jar");
        libs.add("lib/jasperreports-fonts-6.17.0.jar");
        libs.add("lib/jcommon-1.0.15.jar");
        libs.add("lib/jdic.jar");
        libs.add("lib/jdic/jdic.jar");
        libs.add("lib/jdic/linux/jdic_stub.jar");
        libs.add("lib/jdic/sunos/jdic_stub.jar");
        libs.add("lib/jdic/windows/jdic_stub.jar");
        libs.add("lib/jfreechart-1.0.12.jar");
        libs.add("lib/json-simple-1.1.jar");
        libs.add("lib/org.eclipse.emf.common-2.15.0.jar");
        libs.add("lib/org.eclipse.emf.ecore-2.15.0.jar");
        libs.add("lib/org.eclipse.emf.ecore.xmi-2.15.0.jar");
        libs.add("lib/org.eclipse.xsd-2.12.0.jar");
        libs.add("lib/org.w3.xlink-21.3.jar");
        libs.add("lib/picocontainer-1.2.jar");
        libs.add("lib/postgresql-42.2.5.jar");
        libs.add("lib/propertyboilerplate-1.2-SNAPSHOT.jar");
        libs.add("lib/weps-commons.jar");
        libs.add("lib/weps-extras.jar");
        libs.add("lib/weps-geotools-21.3.additional.jar");
        libs.add("lib/weps-geotools-21.3.imageio.jar");
        libs.add("lib/weps-geotools-21.3.jt.jar");
        libs.add("lib/weps-geotools-21.3.opengis.jar");
        libs.add("lib/weps-http.jar");
        libs.add("lib/weps-individualCombined.jar");
        libs.add("lib/weps-jackson.jar");
        libs.add("lib/weps-java.jar");
        libs.add("lib/weps-jcclass.jar");
        libs.add("lib/weps-mantisconnection.jar");
        libs.add("lib/weps-netbeans.jar");
        libs.add("lib/weps-netcdf.jar");
        libs.add("lib/weps-subset.jar");
        libs.add("lib/weps-truezip.jar");
        libs.add("lib/weps-weps-support.jar");
        libs.add("lib/weps-xerces.jar");
        
        numLibs = libs.size();
    }

    /**
     * This changes the server URLs, library download paths, etc. based on the
     * build type (NRCS_pre_release, ARS_release, etc).
     */
    private void switchBuilds() {

        switch (buildName) {
            case "NRCS_pre_release":
                this.launchJarList = "https://downloads.example/wepstart/NRCS_pre_release/WebStartGui/launch-weps-NRCS_pre_release.jnlp";
                this.bootJarList = "https://downloads.example/wepstart/NRCS_pre_release/WebStartBoot/boot-weps-NRCS_pre_release.jnlp";
                libDir = libDir.replaceAll("NRCS_pre_release", "NRCS_pre_release");
                launchJarList = launchJarList.replaceAll("NRCS_pre_release", "NRCS_pre_release");
                bootJarList = bootJarList.replaceAll("NRCS_pre_release", "NRCS_pre_release");
                launchFileLocation = launchFileLocation.replaceAll("NRCS_pre_release", "NRCS_pre_release");
                bootFileLocation = bootFileLocation.replaceAll("NRCS_pre_release", "NRCS_pre_release");
                launchJnlp = launchJnlp.replaceAll("NRCS_pre_release", "NRCS_pre_release");
                bootJnlp = bootJnlp.replaceAll("NRCS_pre_release", "NRCS_pre_release");
                wepsGuiLocation = wepsGuiLocation.replaceAll("NRCS_pre_release", "NRCS_pre_release");
                jnlpFolder = jnlpFolder.replaceAll("NRCS_pre_release", "NRCS_pre_release");
                break;
            case "NRCS_daily":
                this.launchJarList = "https://downloads.example/wepstart/NRCS_daily/WebStartGui/launch-weps-NRCS_daily.jnlp";
                this.bootJarList = "https://downloads.example/wepstart/NRCS_daily/WebStartBoot/boot-weps-NRCS_daily.jnlp";
                libDir = libDir.replaceAll("NRCS_pre_release", "NRCS_daily");
                launchJarList = launchJarList.replaceAll("NRCS_pre_release", "NRCS_daily");
                bootJarList = bootJarList.replaceAll("NRCS_pre_release", "NRCS_daily");
                launchFileLocation = launchFileLocation.replaceAll("NRCS_pre_release", "NRCS_daily");
                bootFileLocation = bootFileLocation.replaceAll("NRCS_pre_release", "NRCS_daily");
                launchJnlp = launchJnlp.replaceAll("NRCS_pre_release", "NRCS_daily");
                bootJnlp = bootJnlp.replaceAll("NRCS_pre_release", "NRCS_daily");
                wepsGuiLocation = wepsGuiLocation.replaceAll("NRCS_pre_release", "NRCS_daily");
                jnlpFolder = jnlpFolder.replaceAll("NRCS_pre_release", "NRCS_daily");
                break;
            case "NRCS_release":
                this.launchJarList = "https://downloads.example/wepstart/NRCS_release/WebStartGui/launch-weps-NRCS_release.jnlp";
                this.bootJarList = "https://downloads.example/wepstart/NRCS_release/WebStartBoot/boot-weps-NRCS_release.jnlp";
                libDir = libDir.replaceAll("NRCS_pre_release", "NRCS_release");
                launchFileLocation = launchFileLocation.replaceAll("NRCS_pre_release", "NRCS_release");
                bootFileLocation = bootFileLocation.replaceAll("NRCS_pre_release", "NRCS_release");
                launchJnlp = launchJnlp.replaceAll("NRCS_pre_release", "NRCS_release");
                bootJnlp = bootJnlp.replaceAll("NRCS_pre_release", "NRCS_release");
                wepsGuiLocation = wepsGuiLocation.replaceAll("NRCS_pre_release", "NRCS_release");
                jnlpFolder = jnlpFolder.replaceAll("NRCS_pre_release", "NRCS_release");
                break;
            case "ARS_release":
                this.launchJarList = "https://downloads.example/wepstart/ARS_release/WebStartGui/launch-weps-ARS_release.jnlp";
                this.bootJarList = "https://downloads.example/wepstart/ARS_release/WebStartBoot/boot-weps-ARS_release.jnlp";
                libDir = libDir.replaceAll("NRCS_pre_release", "ARS_release");
                launchFileLocation = launchFileLocation.replaceAll("NRCS_pre_release", "ARS_release");
                bootFileLocation = bootFileLocation.replaceAll("NRCS_pre_release", "ARS_release");
                launchJnlp = launchJnlp.replaceAll("NRCS_pre_release", "ARS_release");
                bootJnlp = bootJnlp.replaceAll("NRCS_pre_release", "ARS_release");
                wepsGuiLocation = wepsGuiLocation.replaceAll("NRCS_pre_release", "ARS_release");
                jnlpFolder = jnlpFolder.replaceAll("NRCS_pre_release", "ARS_release");
                break;
            case "ARS_pre_release":
                this.launchJarList = "https://downloads.example/wepstart/ARS_pre_release/WebStartGui/launch-weps-ARS_pre_release.jnlp";
                this.bootJarList = "https://downloads.example/wepstart/ARS_pre_release/WebStartBoot/boot-weps-ARS_pre_release.jnlp";
                libDir = libDir.replaceAll("NRCS_pre_release", "ARS_pre_release");
                launchFileLocation = launchFileLocation.replaceAll("NRCS_pre_release", "ARS_pre_release");
                bootFileLocation = bootFileLocation.replaceAll("NRCS_pre_release", "ARS_pre_release");
                launchJnlp = launchJnlp.replaceAll("NRCS_pre_release", "ARS_pre_release");
                bootJnlp = bootJnlp.replaceAll("NRCS_pre_release", "ARS_pre_release");
                wepsGuiLocation = wepsGuiLocation.replaceAll("NRCS_pre_release", "ARS_pre_release");
                jnlpFolder = jnlpFolder.replaceAll("NRCS_pre_release", "ARS_pre_release");
                break;
            case "ARS_daily":
                this.launchJarList = "https://downloads.example/wepstart/ARS_daily/WebStartGui/launch-weps-ARS_daily.jnlp";
                this.bootJarList = "https://downloads.example/wepstart/ARS_daily/WebStartBoot/boot-weps-ARS_daily.jnlp";
                libDir = libDir.replaceAll("NRCS_pre_release", "ARS_daily");
                launchFileLocation = launchFileLocation.replaceAll("NRCS_pre_release", "ARS_daily");
                bootFileLocation = bootFileLocation.replaceAll("NRCS_pre_release", "ARS_daily");
                launchJnlp = launchJnlp.replaceAll("NRCS_pre_release", "ARS_daily");
                bootJnlp = bootJnlp.replaceAll("NRCS_pre_release", "ARS_daily");
                wepsGuiLocation = wepsGuiLocation.replaceAll("NRCS_pre_release", "ARS_daily");
                jnlpFolder = jnlpFolder.replaceAll("NRCS_pre_release", "ARS_daily");
                break;
            case "ARS_daily_intl":
                this.launchJarList = "https://downloads.example/wepstart/ARS_daily/WebStartGui/launch-weps-ARS_daily_intl.jnlp";
                this.bootJarList = "https://downloads.example/wepstart/ARS_daily/WebStartBoot/boot-weps-ARS_daily_intl.jnlp";
                libDir = libDir.replaceAll("NRCS_pre_release", "ARS_daily_intl");
                launchFileLocation = launchFileLocation.replaceAll("NRCS_pre_release", "ARS_daily_intl");
                bootFileLocation = bootFileLocation.replaceAll("NRCS_pre_release", "ARS_daily_intl");
                launchJnlp = launchJnlp.replaceAll("NRCS_pre_release", "ARS_daily_intl");
                bootJnlp = bootJnlp.replaceAll("NRCS_pre_release", "ARS_daily_intl");
                wepsGuiLocation = wepsGuiLocation.replaceAll("NRCS_pre_release", "ARS_daily_intl");
                jnlpFolder = jnlpFolder.replaceAll("NRCS_pre_release", "ARS_daily_intl");
                break;
            case "ARS_release_intl":
                this.launchJarList = "https://downloads.example/wepstart/ARS_release/WebStartGui/launch-weps-ARS_release_intl.jnlp";
                this.bootJarList = "https://downloads.example/wepstart/ARS_release/WebStartBoot/boot-weps-ARS_release_intl.jnlp";
                libDir = libDir.replaceAll("NRCS_pre_release", "ARS_release_intl");
                launchFileLocation = launchFileLocation.replaceAll("NRCS_pre_release", "ARS_release_intl");
                bootFileLocation = bootFileLocation.replaceAll("NRCS_pre_release", "ARS_release_intl");
                launchJnlp = launchJnlp.replaceAll("NRCS_pre_release", "ARS_release_intl");
                bootJnlp = bootJnlp.replaceAll("NRCS_pre_release", "ARS_release_intl");
                wepsGuiLocation = wepsGuiLocation.replaceAll("NRCS_pre_release", "ARS_release_intl");
                jnlpFolder = jnlpFolder.replaceAll("NRCS_pre_release", "ARS_release_intl");
                break;
            case "ARS_pre_release_intl":
                this.launchJarList = "https://downloads.example/wepstart/ARS_pre_release/WebStartGui/launch-weps-ARS_pre_release_intl.jnlp";
                this.bootJarList = "https://downloads.example/wepstart/ARS_pre_release/WebStartBoot/boot-weps-ARS_pre_release_intl.jnlp";
                libDir = libDir.replaceAll("NRCS_pre_release", "ARS_pre_release_intl");
                launchFileLocation = launchFileLocation.replaceAll("NRCS_pre_release", "ARS_pre_release_intl");
                bootFileLocation = bootFileLocation.replaceAll("NRCS_pre_release", "ARS_pre_release_intl");
                launchJnlp = launchJnlp.replaceAll("NRCS_pre_release", "ARS_pre_release_intl");
                bootJnlp = bootJnlp.replaceAll("NRCS_pre_release", "ARS_pre_release_intl");
                wepsGuiLocation = wepsGuiLocation.replaceAll("NRCS_pre_release", "ARS_pre_release_intl");
                jnlpFolder = jnlpFolder.replaceAll("NRCS_pre_release", "ARS_pre_release_intl");
                break;
            default:
                break;
        }
    }

    /**
     * This can change the connection time-out length in seconds.
     * 
     * @param timeout - The length of the connection time-out in seconds.
     */
    public static void setTimeout(final int timeout) {
        connectionTimeout = timeout;
    }

    /**
     * Repeatedly attempts to connect to the server for up to the connection
     * time-out before aborting.
     *
     * @param url - The server URL
     *
     * @return True if able to make a connection.
     */
    public static boolean testConnection(URL url) {

        boolean connected = false;
        long timeout = System.currentTimeMillis() + (connectionTimeout * 1000);
        Boot.updateBootDialog("Trying to connect to the WEPS server. This may take up to " + connectionTimeout + " seconds: ");

        while (connected == false
                && timeout > System.currentTimeMillis()) {

            try {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(connectionTimeout * 1000);
                connection.connect();
                connected = true;
                Boot.updateBootDialog("Connected\n");
            } catch (IOException io) {
                connected = false;
            }
        }

        return connected;
    }

    /**
     * Downloads a jnlp file from the specified URL. This must have a valid
     * internet connect to work. Just a simple jnlp download method.
     *
     * @param jnlpLocation - The URL to the remote JNLP.
     * 
     * @param outLocation - The location of where to save the JNLP locally.
     *
     * @return true if the download was successful.
     */
    private boolean downloadJnlp(String jnlpLocation, String outLocation) {
        
        try {
            URL jnlp = new URL(jnlpLocation);

            if (testConnection(jnlp) == false) {
                System.out.println("ERROR: Unable to connect to the server.");
                Boot.updateBootDialog("Not connecting\n\n");
                Boot.updateBootDialog("Unable to connect with server: ");
                Boot.updateBootDialog("One can run WEPS locally if desired.\n\n");
                return false;
            }
            
            BufferedInputStream in = new BufferedInputStream(jnlp.openStream());
            File jnlpFile = new File(outLocation);
            
            File parentFolder = new File(jnlpFile.getParent());
            if (!parentFolder.exists()) {
                parentFolder.mkdirs();
            }

            if (jnlpFile.exists()) {
                jnlpFile.delete();
            }

            System.out.println("Downloading File (jnlp): " + jnlpLocation + "\n  to here: " + outLocation);
            Boot.updateBootDialog("Downloading File (jnlp): " + jnlpFile.getName() + "\n");

            final byte data[] = new byte[1024];
            int count;

            try (in; FileOutputStream fileOut = new FileOutputStream(outLocation)) {
                while ((count = in.read(data, 0, 1024)) != -1) {
                    fileOut.write(data, 0, count);
                }
            }
            
            return true;
        } catch (IOException ioe) {
            System.out.println("ERROR: JNLP file did not download properly: " + jnlpLocation);
        }
        
        return false;
    }
    
    /**
     * Compares the new WEPS GUI version to the old version to see if a
     * library installation is required.
     * 
     * @return True if a library installation is required.
     * 
     */
    public boolean libraryUpdateRequired() {
        
        File libDirectory = new File(libDir);
        if (libDirectory.exists() == false) {
            System.out.println("INFO: Library update required. Library directory doesn't exist.");
            return true;
        }

        System.out.println("Old WEPS GUI Version(2): " + oldVersionArray.get(0) + "." + oldVersionArray.get(1) + "." + oldVersionArray.get(2));
        System.out.println("New WEPS GUI Version(2): " + newVersionArray.get(0) + "." + newVersionArray.get(1) + "." + newVersionArray.get(2));

        if (Boot.isDailyMode()) {
            return boot.dailyUpdateRequired();
        } else {
            if (oldVersionArray.get(0) < newVersionArray.get(0)) {
                System.out.println("INFO: Library update required. Major build version number mismatch.");
                Boot.updateBootDialog("Library update required. Major build version number mismatch.\n");
                return true;
            } else if (oldVersionArray.get(0) > newVersionArray.get(0)) {
                System.out.println("Library update not required.");
                Boot.updateBootDialog("Library update not required.\n");
                return false;
            }
            //Major build version is the same. Check minor build version.

            if (oldVersionArray.get(1) < newVersionArray.get(1)) {
                System.out.println("INFO: Library update required. Minor build version number mismatch.");
                Boot.updateBootDialog("Library update required. Minor build version number mismatch.\n");
                return true;
            } else if (oldVersionArray.get(1) > newVersionArray.get(1)) {
                System.out.println("Library update not required.");
                Boot.updateBootDialog("Library update not required.\n");
                return false;
            }
            //Minor build version is the same. Check release build version.

            if (oldVersionArray.get(2) < newVersionArray.get(2)) {
                System.out.println("INFO: Library update required. Release build version number mismatch.");
                Boot.updateBootDialog("Library update required. Release build version number mismatch.\n");
                return true;
            } else {
                System.out.println("Library update not required.");
                Boot.updateBootDialog("Library update not required.\n");
                return false;
            }
        }
    }

    /**
     * Reads the boot version from the argument following -wsMinDataVer in the
     * boot jnlp file.
     * 
     * @param setNewVersion True if storing the new boot version, false if storing the old boot version.
     */
    private void getVersion(boolean setNewVersion) {

        try {
            String vsn = "-1";
            File bootFile = new File(bootFileLocation);
            Scanner in = new Scanner(bootFile);

            while (in.hasNextLine()) {
                String line = in.nextLine();

                if (line.contains("-wsMinDataVer") == true) {
                    line = in.nextLine();
                    line = line.replace("<argument>", "");
                    line = line.replace("</argument>", "");
                    line = line.trim();

                    vsn = line;
                    break;
                }
            }
            in.close();

            if (setNewVersion) {
                newBootVersion = vsn;
            } else {
                oldBootVersion = vsn;
            }
        } catch (FileNotFoundException fnf) {
            if (setNewVersion) {
                System.out.println("ERROR: Unable to read the version number from the boot file.");
                newBootVersion = "-1";
            } else {
                System.out.println("No previous version file downloaded.");
                oldBootVersion = "-1";
            }
        }
    }

    /**
     * Downloads a jar file and installs it in the correct lib directory.
     *
     * @param url - The URL of the jar file.
     *
     * @return true if the jar was downloaded.
     */
    private boolean installJar(URL url) {
        
        try {
            BufferedInputStream in = new BufferedInputStream(url.openStream());

            try (in) {
                String outURL = libDir + "/" + getURLEnd(url);
                
                //Collapse doubled slashes in the output path.
                outURL = outURL.replaceAll("//", "/");
                
                if (url.getPath().contains("NRCS_pre_release")) {
                    outURL = outURL.replace("NRCS_daily", "NRCS_pre_release");
                }
                
                //The WEPS executable jar goes one level above the lib folder.
                if (outURL.contains(wepsName)) {
                    outURL = outURL.substring(0, outURL.lastIndexOf("lib")) + wepsName;
                }

                File parentFolder = new File(new File(outURL).getParent());
                
                if (parentFolder.exists() == false) {
                    parentFolder.mkdirs();
                }

                System.out.println("Downloading File: " + outURL);

                try (FileOutputStream fileOut = new FileOutputStream(outURL)) {
                    final byte data[] = new byte[1024];
                    int count;

                    while ((count = in.read(data, 0, 1024)) != -1) {
                        fileOut.write(data, 0, count);
                    }
                }
            }
            return true;
        } catch (IOException ioe) {
            System.out.println("ERROR: WEPS library did not download properly.");
        }
        return false;
    }

    /**
     * Gets the path of a library below the codebase's lib folder (e.g.
     * jdic/linux/jdic_stub.jar), else the last segment of the URL path.
     *
     * @param url - The URL of the jar file.
     *
     * @return the jar name and extension, with its folders below lib.
     */
    private static String getURLEnd(URL url) {
        String path = url.getPath();
        String libBase = codebase + "lib/";
        return url.toString().startsWith(libBase) ? url.toString().substring(libBase.length()) : path.substring(path.lastIndexOf('/') + 1);
    }

    //Testing method
    public static void main(String[] args) {
        System.out.println("User dir: " + System.getProperty("user.home"));
        JarInstaller jarInstaller = new JarInstaller("https://downloads.example/wepstart/NRCS_daily/WebStartGui/", "C:/Users/exampleuser/AppData/Roaming/.weps/NRCS_daily/Data/lib", "NRCS_pre_release", null, false);
        jarInstaller.install();
    }
}
