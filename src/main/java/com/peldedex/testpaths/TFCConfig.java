/*
 * Exposes flowchart settings from a static Properties object loaded once when the class
 * initializes. In ant playback the set is empty, so every getter falls back to its default;
 * otherwise it comes from Utils.getFlowChartProperties. Thread-count getters parse a property as
 * an integer with a fixed default, and flag getters compare against true. setIsTFCWeb writes into
 * the same shared object, which changes later isTFCWeb and isOfflineModeEnabled answers.
 */
package com.peldedex.testpaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class TFCConfig {

    /**
     * Prints the sahipro.download.url value, or null if it is unset.
     */
    public static void main(String[] args) {
        System.out.println(getProperty("sahipro.download.url"));
    }

    /**
     * Null if loading throws, in which case every getter and setIsTFCWeb throws
     * NullPointerException.
     */
    private static Properties properties = loadTFCProperties();

    private static Properties loadTFCProperties() {
        try {
            if(Utils.isAntPlayback()) {
                return new Properties();
            }
            return Utils.getFlowChartProperties();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loads defaults from a classpath resource, then layers the override file named by
     * flowcharts.properties.override on top through Properties defaults, so override keys win and
     * missing keys fall back; a missing override file leaves only the defaults.
     */
    private static Properties loadTFCProperties_old() {
        try {
            if(Utils.isAntPlayback()) {
                return new Properties();
            }
            URL res = TFCConfig.class.getClassLoader().getResource("flowcharts.default.properties");
            Path filePath = Paths.get(res.toURI());
            Properties defaultProps = new Properties();
            InputStreamReader in = new InputStreamReader(new FileInputStream(filePath.toFile()), StandardCharsets.UTF_8);
            defaultProps.load(in);
            String overridePath = defaultProps.getProperty("flowcharts.properties.override");
            String catalinaHome = System.getenv("CATALINA_HOME");
            if(catalinaHome == null) {
                catalinaHome = "";
            }
            // ${CATALINA_HOME} becomes the environment variable or empty text; for example,
            // ${CATALINA_HOME}/conf/x.properties with the variable unset becomes
            // /conf/x.properties.
            overridePath = overridePath.replace("${CATALINA_HOME}", catalinaHome);
            System.out.println("Overriding TFCConfig properties from: " + overridePath);
            Properties overriddenProperties = new Properties(defaultProps);
            File file = Paths.get(overridePath).toFile();
            if(file.exists()) {
                InputStreamReader overrideIn = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
                overriddenProperties.load(overrideIn);
            }
            return overriddenProperties;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getProperty(String key) {
        return properties.getProperty(key);
    }

    public static String getProperty(String key, String defaulValue) {
        return properties.getProperty(key, defaulValue);
    }

    /**
     * Only the exact lowercase text true enables web mode; TRUE does not.
     */
    public static boolean isTFCWeb() {
        return "true".equals(getProperty("flowchart.is_web", "false"));
    }

    public static void setIsTFCWeb(String flag) {
        properties.setProperty("flowchart.is_web", flag);
    }

    /**
     * Case-insensitive, unlike isTFCWeb: a value of TRUE, or any value other than true or false,
     * makes both methods return false.
     */
    public static boolean isOfflineModeEnabled() {
        return "false".equalsIgnoreCase(getProperty("flowchart.is_web", "false"));
    }

    /**
     * Host is fixed to localhost; the port comes from the sahi.port JVM system property, not from
     * the loaded properties, and defaults to 9999.
     */
    public static String[] getSahiHostAndPort() {
        String[] hostAndPort = new String[2];
        hostAndPort[0] = "";
        hostAndPort[1] = "";
        hostAndPort[0] = "localhost";
        hostAndPort[1] = System.getProperty("sahi.port", "9999");
        return hostAndPort;
    }

    /**
     * Defaults to 5 when unset; an empty or non-numeric value throws NumberFormatException.
     */
    public static int getProjectSuiteGenerationThreadCount() {
        String count = getProperty("flowchart.project.suite.generation.thread.count");
        if(count == null) {
            count = "5";
        }
        return Integer.parseInt(count);
    }

    /**
     * Same parsing, with a default of 25.
     */
    public static int getFlowchartSuiteGenerationThreadCount() {
        String count = getProperty("flowchart.suite.generation.thread.count");
        if(count == null) {
            count = "25";
        }
        return Integer.parseInt(count);
    }

    /**
     * Same parsing, with a default of 10.
     */
    public static int getRenameArtifactThreadCount() {
        String count = getProperty("flowchart.rename.artifact.thread.count");
        if(count == null) {
            count = "10";
        }
        return Integer.parseInt(count);
    }

    /**
     * Same parsing, with a default of 25.
     */
    public static int getLoadArtifactThreadCount() {
        String count = getProperty("flowchart.load.artifact.thread.count");
        if(count == null) {
            count = "25";
        }
        return Integer.parseInt(count);
    }

    /**
     * Same parsing, with a default of 20.
     */
    public static int getUsageMetadataForArtifactsThreadCount() {
        String count = getProperty("flowchart.usage.metadata.for.artifact.thread.count");
        if(count == null) {
            count = "20";
        }
        return Integer.parseInt(count);
    }

    /**
     * Same parsing, with a default of 5.
     */
    public static int getUsageMetadataForTypeThreadCount() {
        String count = getProperty("flowchart.usage.metadata.for.type.thread.count");
        if(count == null) {
            count = "5";
        }
        return Integer.parseInt(count);
    }

    /**
     * Any letter case of true enables it; unset means false.
     */
    public static boolean getMetadataRefreshButtonEnabled() {
        String enabledStr = getProperty("flowchart.metadata.refresh.button.enabled", "false");
        return enabledStr.equalsIgnoreCase("true");
    }

    public static boolean getEnglishLikeStepsEnabled() {
        String enabledStr = getProperty("flowchart.english.steps.enabled", "false");
        return enabledStr.equalsIgnoreCase("true");
    }

    public static boolean getTestCaseEnabled() {
        String enabledStr = getProperty("flowchart.testcase.enabled", "false");
        return enabledStr.equalsIgnoreCase("true");
    }

}
