/*
 * An Ant task that either asks a running server to stop or runs a test suite and reports the
 * outcome back to the build. Most build-file attributes are forwarded into one shared SuiteInfo,
 * while flowchart-engine settings stay in fields of the task. On a run, the task can first resolve
 * the suite from the flowchart engine, either through a web endpoint or through a local metadata
 * database and a suite generator loaded at runtime. It then applies retry state, loads email
 * properties, builds the report string from nested reports and hands SuiteInfo to DSahiRunner. A
 * status other than SUCCESS can set a failure property or halt the build; otherwise the suite
 * report id is published as a project property.
 */
package net.sf.torlevia.ant;

import in.co.torlevia.ant.CustomField;
import in.co.torlevia.command.TFCProjectUtils;
import in.co.torlevia.distributed.DSahiRunner;
import in.co.torlevia.distributed.DSync;
import in.co.torlevia.distributed.SuiteInfo;
import in.co.torlevia.metadata.FlowchartsMetadataDB;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import net.sf.torlevia.util.BuildUtils;
import net.sf.torlevia.util.Utils;
import net.sf.torlevia.util.ZipUtils;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Ant creates one instance per task element, calls the setters and nested add methods, and then
 * calls execute.
 */
public class RunSahiTask extends Task {
    private static final Logger logger = Logger.getLogger("net.sf.torlevia.ant.RunSahiTask");
    /**
     * Shared holder for nearly every attribute; it is the object DSahiRunner receives, so setters
     * only record values and nothing runs until execute.
     */
    protected SuiteInfo suiteInfo = new SuiteInfo();
    /**
     * Name of a project property that is set to "true" when the run status is not SUCCESS; when
     * null, no property is set.
     */
    protected String failureProperty;
    /**
     * Only a case-insensitive "true" halts the build; any other value, or null, lets the build
     * continue after a failed run.
     */
    protected String haltOnFailure;
    /**
     * Any non-null value, even "false", makes execute stop the server instead of running a suite.
     */
    protected String stop;
    private CreateIssue createIssue;
    /**
     * Kept in declaration order so getLogsInfo lists report types in the same order they appear in
     * the build file.
     */
    private List<Report> listReport = new ArrayList<Report>();
    private String fcAppURL = "https://flow-engine.example";
    private String fcProjectId;
    private String fcFlowChartId;
    private String fcPathId;
    private String fcSecretId;
    /**
     * Switched on only by setFCProjectId; when true, startServer resolves the suite from the
     * flowchart engine before running.
     */
    protected boolean isForTFCEngine = false;
    /**
     * Kept as a string; only the exact value "true" selects the web endpoint route, and every
     * other value uses the local generator.
     */
    private String isTFCWeb = "false";
    private String fcProjectScriptDir;
    private String fcIsNormalRun;
    private String fcIsNegativeValidationRun;
    private String fcIsPositiveValidationRun;
    private String configPath;
    /**
     * These three values go unchanged into the args map that configures the suite generator
     * instance in setSuiteFromTFC.
     */
    private String projectSuiteGenerationThreadCount = "5";
    private String flowChartSuiteGenerationThreadCount = "25";
    private String fcIsEnglishStepEnabled = "true";

    public void setFCAppURL(String fcAppURL) {
        this.fcAppURL = fcAppURL;
    }


    /**
     * Giving any project id, even an empty one, is what puts the task into flowchart-engine mode.
     */
    public void setFCProjectId(final String fcProjectId) {
        isForTFCEngine = true;
        this.fcProjectId = fcProjectId;
    }

    public void setFCProjectName(final String projectName) {
        suiteInfo.setFCProjectName(projectName);
    }

    public void setFCFlowChartId(final String fcFlowChartId) {
        this.fcFlowChartId = fcFlowChartId;
    }

    public void setFCFlowchartName(final String flowchartName) {
        suiteInfo.setFCFlowchartName(flowchartName);
    }

    public void setFCPathId(final String fcPathId) {
        this.fcPathId = fcPathId;
    }

    public void setFCSecretID(final String fcSecretId) {
        this.fcSecretId = fcSecretId;
    }

    public void setBrowserOption(String browserOption) {
        suiteInfo.setBrowserOption(browserOption);
    }

    public void setBaseURL(String baseURL) {
        suiteInfo.setBaseURL(baseURL);
    }

    public void setBrowser(String browser) {
        suiteInfo.setBrowserPath(browser);
    }

    public void setSuite(String suite) {
        suiteInfo.setSuitePath(suite);
    }

    /**
     * The Sahi port and host setters write the same SuiteInfo slots as the TFC engine port and
     * host setters, so if both are given, one overwrites the other.
     */
    public void setSahiPort(String port) {
        suiteInfo.setPort(port);
    }

    public void setSahiHost(String sahiHost) {
        suiteInfo.setHost(sahiHost);
    }

    public void setTFCEnginePort(String port) {
        suiteInfo.setPort(port);
    }

    public void setTFCEngineHost(String host) {
        suiteInfo.setHost(host);
    }

    public void setUserDefinedId(String userDefinedId) {
        suiteInfo.setUserDefinedId(userDefinedId);
    }

    public String getUserDefinedId() {
        return suiteInfo.userDefinedId();
    }

    public void setBrowserType(String browserType) {
        suiteInfo.setBrowserType(browserType);
    }

    public String getBrowserType() {
        return suiteInfo.browserType();
    }

    public void setSingleSession(String singleSession) {
        suiteInfo.setIsSingleSessionS(singleSession);
    }

    public String getSingleSession() {
        return suiteInfo.isSingleSessionS();
    }

    public void setEmailPasswordHidden(String emailPasswordHidden) {
        suiteInfo.setEmailPasswordHidden(emailPasswordHidden);
    }

    public String getEmailPasswordHidden() {
        return suiteInfo.emailPasswordHidden();
    }

    public void setFCRetryFailuresEnabled(String isFCRetryFailuresEnabled) {
        suiteInfo.setIsTFCRetryFailuresEnabledS(isFCRetryFailuresEnabled);
    }

    public String getFCRetryFailuresEnabled() {
        return suiteInfo.isTFCRetryFailuresEnabledS();
    }

    public void setSendEmail(String isSendEmailS) {
        suiteInfo.setIsSendEmailS(isSendEmailS);
    }

    public String getSendEmail() {
        return suiteInfo.isSendEmailS();
    }

    public void setEmailTrigger(String emailtrigger) {
        suiteInfo.setEmailTrigger(emailtrigger);
    }

    public String getEmailTrigger() {
        return suiteInfo.emailTrigger();
    }

    public void setEmailAttachment(String emailattachment) {
        suiteInfo.setEmailAttachment(emailattachment);
    }

    public String getEmailAttachment() {
        return suiteInfo.emailAttachment();
    }


    public void setEmailProperties(String emailProperties) {
        suiteInfo.setEmailProperties(emailProperties);
    }

    public void setSendemailForSubSuite(String sendemailForSubSuite) {
        suiteInfo.setIsSendEmailForSubSuiteS(sendemailForSubSuite);
    }

    public void setSendEmailPeriodically(String sendEmailPeriodically) {
        suiteInfo.setSendEmailPeriodicallyS(sendEmailPeriodically);
    }

    public void setSendEmailPeriodicallyTime(String sendEmailPeriodicallyTime) {
        suiteInfo.setSendEmailPeriodicallyTime(sendEmailPeriodicallyTime);
    }

    public String getEmailProperties() {
        return suiteInfo.emailProperties();
    }

    /**
     * Reads the file named by emailProperties and stores its entries in SuiteInfo as key=value
     * lines ending in CRLF. If the path is null or the file can't be opened or loaded, the
     * exception is dropped and an empty string is stored.
     */
    public void setEmailProp() {
        String emailProp = "";
        try {
            File emailPropFile = new File(suiteInfo.emailProperties());
            Properties prop = new Properties();
            try (FileInputStream fis = new FileInputStream(emailPropFile)) {
                prop.load(fis);
            }
            // Keys come out in Properties enumeration order, which is hash-based and need not
            // match the order in the file.
            for (Enumeration<?> e = prop.propertyNames(); e.hasMoreElements(); ) {
                String key = e.nextElement().toString();
                emailProp += key + "=" + prop.getProperty(key) + "\r\n";
            }
        } catch (Exception e) {
        }
        suiteInfo.setEmailProp(emailProp);
    }

    public String getEmailProp() {
        return suiteInfo.emailProp();
    }

    public void execute() throws BuildException {
        // Checking stop first means a stop request never resolves or runs a suite.
        if (stop != null) {
            stopServer();
            return;
        }
        startServer();
    }

    private void stopServer() {
        try {
            // Opening the stream sends a GET to the stop endpoint; the response body is never
            // read, and an I/O failure is ignored.
            URL url = new URL("http://" + suiteInfo.host() + ":" + suiteInfo.port() + "/_s_/dyn/stopserver");
            InputStream s = url.openStream();
            s.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
        }
    }

    private void startServer() {
        // Starts as FAILURE so that an exception anywhere in the run is reported and handled as a
        // failed run.
        String status = "FAILURE";
        if (isForTFCEngine) {
            // Suite resolution has to come before setRetryInfo and the URL check, because both
            // read the suite path that this call sets. startServer passes false because it is not
            // a distributed run.
            setSuiteFromTFC(false);
        }
        setRetryInfo();
        // Outside engine mode, a suite file given by URL is rejected. In engine mode the resolved
        // suite is itself a URL or a generated path, so the check is skipped.
        if (!isForTFCEngine  && isXmlContainsSuiteFileAndUrl()) {
            throw new BuildException("Ant cannot run suite file with URL");
        }
        try {
            setEmailProp();
            // The report string is computed here, after all nested report elements have been
            // added.
            suiteInfo.setLogsInfo(getLogsInfo());
            suiteInfo.suiteReportId();
            DSahiRunner dSahiRunner = new DSahiRunner(suiteInfo);
            status = dSahiRunner.executeNonDistributed();
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.info("STATUS:" + status);
        // Example: with status FAILURE, failureProperty "run.failed" and haltOnFailure "TRUE", the
        // property run.failed becomes "true" and a BuildException carrying the status is thrown,
        // so the report id below is never published.
        if (!"SUCCESS".equals(status)) {
            if (failureProperty != null) {
                getProject().setProperty(failureProperty, "true");
            }
            if ("true".equalsIgnoreCase(haltOnFailure)) {
                throw new BuildException(status);
            }
        }
        // Later tasks read this property, for example a retry run that needs the first run's
        // report id.
        getProject().setProperty("firstRunSuiteReportId", suiteInfo.suiteReportId());
    }

    /**
     * Resolves the suite to run from the flowchart engine and stores it as the suite path. isDRun
     * marks a distributed run, which also zips the generated flowcharts. Both branches first mark
     * the suite as an Ant run and turn autoheal off.
     */
    protected void setSuiteFromTFC(boolean isDRun) {
        suiteInfo.setIsAnt("true");
        suiteInfo.setAutohealEnabled("false");
        String suiteURL = null;
        if ("true".equals(isTFCWeb)) {
            String suiteCommand = "getProjectSuiteURL";// Project
            // The secret and project id are appended as they are, while the flowchart id below
            // goes through Utils.encode.
            String URLToFetchSuite = this.fcAppURL + "/tfc/script/" + suiteCommand + "?x-tfc-secret-key=" + this.fcSecretId + "&pid=" + this.fcProjectId;
            // A path suite needs both a path id and a flowchart id, a flowchart id alone gives a
            // flowchart suite, and neither gives the whole-project suite. Example: pathId "3" with
            // flowChartId "login" gives getPathSuiteURL...&flowChartId=login&pathId=3.
            if (!Utils.isBlankOrNull(this.fcPathId) && !Utils.isBlankOrNull(this.fcFlowChartId)) {// Path Specific
                URLToFetchSuite = URLToFetchSuite.replace(suiteCommand, "getPathSuiteURL");
                URLToFetchSuite += "&flowChartId=" + Utils.encode(this.fcFlowChartId) + "&pathId=" + this.fcPathId;
                suiteInfo.setFCRunType("path");
            } else if (!Utils.isBlankOrNull(fcFlowChartId)) { //FC Specific
                URLToFetchSuite = URLToFetchSuite.replace(suiteCommand, "getFlowChartSuiteURL");
                URLToFetchSuite += "&flowChartId=" + Utils.encode(this.fcFlowChartId);
            }

            // Here an unset flag is sent as false, so with all three flags unset no flow is
            // requested. The local branch instead treats all-unset as a normal flow.
            URLToFetchSuite += "&isNormalFlow=" + "true".equals(fcIsNormalRun);
            URLToFetchSuite += "&isNegativeValidation=" + "true".equals(fcIsNegativeValidationRun);
            URLToFetchSuite += "&isValidValidation=" + "true".equals(fcIsPositiveValidationRun);
            URLToFetchSuite += "&extraParameters=" + Utils.encode(addExtraParametersToTFCSuiteRequest(suiteInfo));

            // The endpoint answers with a suite location relative to the application URL, so the
            // two are joined by plain concatenation.
            suiteURL = fcAppURL + Utils.readURLAsString(URLToFetchSuite);
        } else {
            // A run on a different master generates scripts under the initiator's script path;
            // otherwise it uses the master's path.
            String scriptDir = suiteInfo.isDifferentMaster() ? suiteInfo.scriptsPathInitiator() : suiteInfo.scriptsPathMaster();
            String projectPath = scriptDir + "/flowchartsdata/" + fcProjectId;

            String dbPath = projectPath+"/temp/flowcharts_metadata_db";
            String dbType = "h2";
            String dbDriverName = "org.h2.Driver";
            // DB_CLOSE_DELAY and IGNORECASE are H2 URL settings. They keep the database open for
            // one second after the last connection closes and make string comparisons
            // case-insensitive.
            String dbUrl = "jdbc:h2:" + dbPath + ";DB_CLOSE_DELAY=1;IGNORECASE=TRUE;";
            String dbUserName = "sa";
            String dbPassword = "";
            try {
                // The schema script is copied out of the jar so init can read it from disk. It is
                // deleted only after the metadata refresh succeeds.
                File dbScriptFile = BuildUtils.copyFileFromJar("create_fc_metadata_tables_h2.sql", projectPath + "/temp/");

                FlowchartsMetadataDB.init(dbUrl, dbDriverName, dbUserName, dbPassword,
                        dbType, dbScriptFile.getAbsolutePath(), "2025-06-01 00:00:00");

                logger.info("Creating metadata for project...");
                TFCProjectUtils.refreshFileMetadata(projectPath);
                dbScriptFile.delete();
                logger.info("Metadata created");
            } catch (Exception ie) {
                ie.printStackTrace();
                // Any failure while building metadata stops the task, because suite generation
                // depends on that database.
                throw new RuntimeException(ie);
            }

            // The key goes both into SuiteInfo and into the generator request, and is later used
            // to zip and sync the generated flowcharts.
            String fcKey = BuildUtils.createFlowchartsKey();

            suiteInfo.setFCKey(fcKey);

            // Every value is a one-element String array, giving the map the shape of a request
            // parameter map.
            Map<String, String[]> map = new HashMap<>();

            map.put("isAnt", new String[]{String.valueOf(true)});
            map.put("x-tfc-key", new String[]{fcKey});
            map.put("pid", new String[]{this.fcProjectId});
            map.put("pName", new String[]{this.fcProjectId});
            map.put("isDRun", new String[]{String.valueOf(isDRun)});
            String suiteCommand = "getProjectSuiteURL";// Project
            if (!Utils.isBlankOrNull(this.fcPathId) && !Utils.isBlankOrNull(this.fcFlowChartId)) {// Path Specific
                map.put("flowChartId", new String[]{this.fcFlowChartId});
                map.put("pathId", new String[]{this.fcPathId});
                suiteCommand = "getPathSuiteURL";
                suiteInfo.setFCRunType("path");
            } else if (!Utils.isBlankOrNull(fcFlowChartId)) { //FC Specific
                map.put("flowChartId", new String[]{this.fcFlowChartId});
                suiteCommand = "getFlowChartSuiteURL";
            }

            // This must run before the command choice below, because that check reads all three
            // flow flags from the map.
            setNormalPositiveNegativeFlowValuesForTFC(map);
            map.put("extraParameters", new String[]{String.valueOf(addExtraParametersToTFCSuiteRequest(suiteInfo))});
            map.put("scriptDir", new String[]{scriptDir});
            // Example: a path run with only isNegativeValidation "true" uses
            // getInvalidValidationPathSuiteURL, and one with only isValidValidation "true" uses
            // getValidValidationPathSuiteURL. Any other mix keeps getPathSuiteURL.
            if ("getPathSuiteURL".equals(suiteCommand)) {
                if ("true".equals(map.get("isNegativeValidation")[0]) && !"true".equals(map.get("isValidValidation")[0]) && !"true".equals(map.get("isNormalFlow")[0])) {
                    suiteCommand = "getInvalidValidationPathSuiteURL";
                } else if ("true".equals(map.get("isValidValidation")[0]) && !"true".equals(map.get("isNegativeValidation")[0]) && !"true".equals(map.get("isNormalFlow")[0])) {
                    suiteCommand = "getValidValidationPathSuiteURL";
                }
            } else {
                // Tags are sent only for project and flowchart suites, never for path suites.
                map.put("tags", new String[]{suiteInfo.tags()});
            }

            Map<String, String> args = new HashMap<>();
            args.put("projectSuiteThreadCount", projectSuiteGenerationThreadCount);
            args.put("flowChartSuiteThreadCount", flowChartSuiteGenerationThreadCount);
            args.put("isEnglishStepEnabled", fcIsEnglishStepEnabled);

            try {
                // The generator is looked up by class name at runtime. Its getInstance takes the
                // thread-count args, and the method named by suiteCommand takes the parameter map
                // and returns the suite URL.
                Class<?> clazz = Class.forName("com.peldedex.testpaths.scripts.TFCSuiteUtils");
                Object obj = Utils.invokeStaticMethod(clazz, "getInstance", new Class<?>[]{Map.class}, new Object[]{args});
                suiteURL = (String) Utils.invokeMethodOnInstance(clazz, suiteCommand, obj, new Class<?>[]{Map.class}, new Object[]{map});
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Distributed runs and runs on a different master zip the generated flowcharts under
            // the key so nodes or the master can receive them.
            if (isDRun || suiteInfo.isDifferentMaster()) {
                // The two extension lists are separated by semicolons; the leading comma argument
                // is the list separator this zip setting uses.
                DSync.setSmartZipProperties(',', "sah;sahi;js;s.csv;ar.csv", ".s.csv;xls;xlsx");
                ZipUtils.zipFlowcharts(suiteURL, suiteInfo.getFCKey(), scriptDir, "", suiteInfo.getZipThreads(true));
            }
        }
        // The resolved location replaces any suite attribute given in the build file.
        this.setSuite(suiteURL);
        if (!"true".equals(isTFCWeb) && suiteInfo.isFlowchartsSuite()) {
            // Publishes the suite's directory, trailing slash included, so a later retry task can
            // pass it as fcProjectScriptDir. Example: "proj/x.flowcharts.suite" gives "proj/".
            getProject().setProperty("fcProjectScriptDir", this.suiteInfo.suitePath().substring(0, this.suiteInfo.suitePath().lastIndexOf("/") + 1));
            // When the run is on a different master, the initiator's scripts, config and generated
            // flowcharts are pushed to the master at host:port under the flowcharts key.
            if (this.suiteInfo.isDifferentMaster()) {
                new DSync().syncNodesSmartZip(",", "sah;sahi;js;ar.csv", ".s.csv;xls;xlsx",
                        suiteInfo.host() + ":" + suiteInfo.port(),
                        suiteInfo.scriptsPathMaster(),
                        suiteInfo.scriptsPathInitiator(),
                        suiteInfo.get("ignorePattern"),
                        Utils.concatPaths(suiteInfo.scriptsPathInitiator(), suiteURL),
                        "java", "exposed_classes.txt",
                        configPath, "true".equals(suiteInfo.isSyncConfig()), suiteInfo.isAutohealEnabled(), suiteInfo.getFCKey()
                );
            }
        }
    }

    /**
     * Loads a key generator by class name and calls its static generateTFCKey. If the class or
     * call fails, the stack trace is printed and an empty string is returned.
     */
    private String createFlowchartsKey() {
        String fcKey = "";
        try {
            Class<?> clazz = Class.forName("com.peldedex.valai.core.util.Utils");
            fcKey = (String) Utils.invokeStaticMethod(clazz, "generateTFCKey", new Class<?>[]{}, new Object[]{});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fcKey;
    }

    /**
     * Example: with all three flags null, isNormalFlow is "true" and the other two are "false".
     * With only the negative flag "true", isNormalFlow becomes "false".
     */
    private void setNormalPositiveNegativeFlowValuesForTFC(Map<String, String[]> map) {
        if (fcIsNormalRun == null && fcIsNegativeValidationRun == null && fcIsPositiveValidationRun == null) {
            map.put("isNormalFlow", new String[]{String.valueOf(true)});
        } else {
            map.put("isNormalFlow", new String[]{String.valueOf("true".equals(fcIsNormalRun))});
        }
        map.put("isNegativeValidation", new String[]{String.valueOf("true".equals(fcIsNegativeValidationRun))});
        map.put("isValidValidation", new String[]{String.valueOf("true".equals(fcIsPositiveValidationRun))});
    }

    /**
     * The file path comes from the custom field "extraParameters". The file is read as UTF-8 and
     * its entries are returned as key=value lines ending in CRLF.
     */
    private String addExtraParametersToTFCSuiteRequest(SuiteInfo suiteInfo) {
        String extraParamFilePath = suiteInfo.get("extraParameters");
        if(extraParamFilePath != null) {
            StringBuilder extraParameters = new StringBuilder();
            try {
                File extraParamFile = new File(extraParamFilePath);
                Properties prop = new Properties();
                try (FileInputStream fis = new FileInputStream(extraParamFile);
                     InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8)) {
                    prop.load(isr);
                }
                for (Enumeration<?> e = prop.propertyNames(); e.hasMoreElements(); ) {
                    String key = e.nextElement().toString();
                    String val = prop.getProperty(key);
                    extraParameters.append(key).append("=").append(val).append("\r\n");
                }
                return extraParameters.toString();
            }catch (Exception e){
                // A missing or unreadable file is only printed, and the request goes ahead with an
                // empty parameter string.
                System.out.println("Extra Parameters File : " + e.getMessage());
                return "";
            }
        }

        return "";
    }

    /**
     * True only when the suite path is a URL and the suite name is recognised as a suite file;
     * startServer uses this to reject such runs outside engine mode.
     */
    public boolean isXmlContainsSuiteFileAndUrl() {
        return Utils.isURL(suiteInfo.suitePath()) && SuiteInfo.isSuite(suiteInfo.suiteName());
    }

    /**
     * Acts only when an earlier run left the project property retriedSuiteReportId. A suite name
     * containing "_failed_" marks this run as a retry. A first run looks up the report id of its
     * failed-suite file and publishes it. A retry reuses the stored id and makes relative
     * flowchart suite paths absolute.
     */
    public void setRetryInfo() {
        boolean isRetry = suiteInfo.suiteName().indexOf("_failed_") != -1;
        String retriedSuiteReportId = getProject().getProperty("retriedSuiteReportId");
        if (retriedSuiteReportId != null) {
            if (!isRetry) {
                String failedSuiteName = suiteInfo.formFailedSuitePath();
                if (failedSuiteName == null)
                    return;
                failedSuiteName = Utils.makePathOSIndependent(failedSuiteName);
                // Only the file name is kept for the report lookup. Example: "runs/a/x.suite"
                // becomes "x.suite".
                int lastIndexOfSlash = failedSuiteName.lastIndexOf("/");
                if (lastIndexOfSlash != -1) {
                    failedSuiteName = failedSuiteName.substring(lastIndexOfSlash + 1);
                }
                String failureSuiteReportId = suiteInfo.failedSuiteReportId(failedSuiteName);
                if (failureSuiteReportId != null) {
                    suiteInfo.setRetriedSuiteReportId(failureSuiteReportId);
                    getProject().setProperty("retriedSuiteReportId", failureSuiteReportId);
                }
            } else {
                suiteInfo.setSuiteReportId(retriedSuiteReportId);

                String suitePath = suiteInfo.suitePath();
                if (!"true".equals(isTFCWeb) && (suitePath.contains(".flowcharts.") || suitePath.contains(".project"))) {
                    File suiteFile = new File(suitePath);
                    if (!suiteFile.isAbsolute()) {
                        if (Utils.isBlankOrNull(fcProjectScriptDir))
                            throw new BuildException("fcProjectScriptDir attribute is mandatory for retry");
                        // This is plain string concatenation, so fcProjectScriptDir must end with
                        // a separator, as the value published in setSuiteFromTFC does.
                        suitePath = fcProjectScriptDir + suitePath;
                        suiteInfo.setSuitePath(suitePath);
                    }
                }

            }
        }
    }

    /**
     * Joins the nested reports into a comma-separated list of type or type:logDir, with "email"
     * added first when sending email is "true". Example: html with logDir "out", then junit, with
     * email on, gives "email,html:out,junit".
     */
    protected String getLogsInfo() {
        String s = "";
        for (Iterator<Report> iterator = listReport.iterator(); iterator.hasNext(); ) {
            if (s.length() != 0) {
                s += ",";
            }
            Report report = iterator.next();
            String logDir = report.getLogDir() != null ? ":" + report.getLogDir() : "";
            s += report.getType() + logDir;
        }
        if ("true".equals(suiteInfo.isSendEmailS())) {
            if (s != "") {
                s = "email," + s;
            } else {
                s = "email";
            }
        }
        return s;
    }

    public void setFailureProperty(String failureProperty) {
        this.failureProperty = failureProperty;
    }

    public void setHaltOnFailure(String haltOnFailure) {
        this.haltOnFailure = haltOnFailure;
    }

    public void setStop(String stop) {
        this.stop = stop;
    }

    public void setThreads(String threads) {
        suiteInfo.setThreads(threads);
    }

    /**
     * Ant calls this after the nested element is fully configured. Only the tool value "jira", in
     * any case, is accepted; anything else fails the build.
     */
    public void addConfiguredCreateIssue(CreateIssue createIssue) {
        logger.info("Setting createIssue");
        if (!"jira".equalsIgnoreCase(createIssue.getTool())) {
            throw new BuildException("tool attribute is mandatory and must be 'jira'");
        }
        this.createIssue = createIssue;
    }

    public void addConfiguredReport(Report report) {
        listReport.add(report);
    }

    public void setBrowserProcessName(String browserProcessName) {
        suiteInfo.setBrowserProcessName(browserProcessName);
    }

    public void setTags(String tags) {
        suiteInfo.setTags(tags);
    }

    public String getTags() {
        return suiteInfo.tags();
    }

    public void setTestCases(String testcases) {
        suiteInfo.setTestCases(testcases);
    }

    public String getTestCases() {
        return suiteInfo.testCases();
    }

    /**
     * Custom fields become plain SuiteInfo entries. For example, the key "extraParameters"
     * supplies the file that addExtraParametersToTFCSuiteRequest reads.
     */
    public void addConfiguredCustomField(CustomField custom) {
        suiteInfo.put(custom.getKey(), custom.getValue());
    }

    public void setOriginalSuitePath(String path) {
        suiteInfo.setOriginalSuitePath(path);
    }

    public void setOrigScriptsPath(String path) {
        suiteInfo.setOrigScriptsPath(path);
    }

    public void setCopiedScriptsPath(String path) {
        suiteInfo.setCopiedScriptsPath(path);
    }

    public void setIgnorePattern(String pattern) {
        suiteInfo.setIgnorePattern(pattern);
    }

    public void setRunId(String runId) {
        suiteInfo.setRunId(runId);
    }

    public void setIsDifferentMaster(String diffMaster) {
        suiteInfo.setIsDifferentMasterS(diffMaster);
    }

    public void setFailedSuiteName(String failedSuiteName) {
        suiteInfo.setFailedSuiteName(failedSuiteName);
    }

    public void setScriptsPathMaster(String scriptsPathMaster) {
        suiteInfo.setScriptsPathMaster(scriptsPathMaster);
    }

    public void setScriptsPathInitiator(String scriptsPathInitiator) {
        suiteInfo.setScriptsPathInitiator(scriptsPathInitiator);
    }

    public void setAndroidDevice(String androidDevice) {
        suiteInfo.setAndroidDevice(androidDevice);
    }

    public String androidDevice() {
        return suiteInfo.androidDevice();
    }

    public void setIOSDevice(String iOSDevice) {
        suiteInfo.setIOSDevice(iOSDevice);
    }

    public String iOSDevice() {
        return suiteInfo.iOSDevice();
    }

    public void setStartWith(String startWith) {
        suiteInfo.setStartWith(startWith);
    }

    public String startWith() {
        return suiteInfo.startWith();
    }

    public void setShowPeriodicSummary(String showPeriodicSummary) {
        suiteInfo.setShowPeriodicSummary(showPeriodicSummary);
    }

    public void setJsCodeCoverage(String jsCodeCoverage) {
        suiteInfo.setIsJSCodeCoverageEnabled(jsCodeCoverage);
    }

    public void setGitLogIntegration(String gitLogIntegration) {
        suiteInfo.setIsGitLogIntegrationEnabled(gitLogIntegration);
    }

    public void setAbortedRetryCount(String abortedRetryCount) {
        suiteInfo.setAbortedRetryCount(abortedRetryCount);
    }

    public void setFailureRetryCount(String failureRetryCount) {
        suiteInfo.setFailureRetryCount(failureRetryCount);
    }

    public void setTestcaseAbortedRetryCount(String testcaseAbortedRetryCount) {
        suiteInfo.setTcAbortedRetryCount(testcaseAbortedRetryCount);
    }

    public void setTestcaseFailureRetryCount(String testcaseFailureRetryCount) {
        suiteInfo.setTcFailureRetryCount(testcaseFailureRetryCount);
    }

    public void setRetriedSuiteReportId(String value) {
        suiteInfo.setRetriedSuiteReportId(value);
    }

    public String retriedSuiteReportId() {
        return suiteInfo.retriedSuiteReportId();
    }

    public void setFirstRunSuiteReportId(String value) {
        suiteInfo.setFirstRunSuiteReportId(value);
    }

    public void setIsAvoidSkipping(String value) {
        suiteInfo.setIsAvoidSkipping(value);
    }

    public String firstRunSuiteReportId() {
        return suiteInfo.firstRunSuiteReportId();
    }

    public void setIsAutohealEnabled(String value) {
        suiteInfo.setAutohealEnabled(value);
    }

    public void setsuiteTimeOut(String value) {
        suiteInfo.setSuiteTimeOut(value);
    }

    public void setSahiCodeCoverage(String sahiCodeCoverage) {
        suiteInfo.setIsSahiCodeCoverageEnabled(sahiCodeCoverage);
    }

    public void setAutoThread(String autoThread) {
        suiteInfo.setAutoThread(autoThread);
    }
    
    public void setUrlConnectionConnectTimeout(String urlConnectionConnectTimeout) {
        // A non-numeric value makes Integer.parseInt throw NumberFormatException while Ant is
        // setting the attribute. The timeout is applied through a static Utils method rather than
        // stored in SuiteInfo.
        Utils.setUrlConnectionConnectTimeout(Integer.parseInt(urlConnectionConnectTimeout));;
    }

    public void setUrlConnectionReadTimeout(String urlConnectionReadTimeout) {
        Utils.setUrlConnectionReadTimeout(Integer.parseInt(urlConnectionReadTimeout));;
    }

    public void setIsTFCWeb(String isTFCWeb) {
        this.isTFCWeb = isTFCWeb;
    }

    /**
     * Read only on a retry of a flowchart or project suite with a relative path, where it is
     * prefixed to that path.
     */
    public void setFCProjectScriptDir(String value) {
        fcProjectScriptDir = value;
    }

    /**
     * These three flags are compared with the exact string "true", so any other value counts as
     * false.
     */
    public void setFCIsNormalRun(String fcIsNormalRun) {
        this.fcIsNormalRun = fcIsNormalRun;
    }

    public void setFCIsNegativeValidationRun(String fcIsNegativeValidationRun) {
        this.fcIsNegativeValidationRun = fcIsNegativeValidationRun;
    }

    public void setFCIsPositiveValidationRun(String fcIsPositiveValidationRun) {
        this.fcIsPositiveValidationRun = fcIsPositiveValidationRun;
    }

    public void setConfigPath(String configPath) {
        this.configPath = configPath;
    }

    public void setZipThreads(String threads) {
        suiteInfo.setZipThreads(threads);
    }

    /**
     * Given as a string and passed as-is to the suite generator's getInstance args; only the local
     * generator route uses it.
     */
    public void setProjectSuiteGenerationThreadCount(String projectSuiteGenerationThreadCount) {
        this.projectSuiteGenerationThreadCount = projectSuiteGenerationThreadCount;
    }

    public void setFlowChartSuiteGenerationThreadCount(String flowChartSuiteGenerationThreadCount) {
        this.flowChartSuiteGenerationThreadCount = flowChartSuiteGenerationThreadCount;
    }

    public void setFCIsEnglishStepEnabled(String fcIsEnglishStepEnabled) {
        this.fcIsEnglishStepEnabled = fcIsEnglishStepEnabled;
    }
}
