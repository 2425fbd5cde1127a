package usda.weru.util;

/**
 * A program that reports itself through About.getAbout.
 */
public interface Application {

    String getName();
}
