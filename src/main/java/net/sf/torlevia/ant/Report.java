package net.sf.torlevia.ant;

/**
 * Nested <report type="html" logDir="..."/>: a report the server writes after the run.
 */
public class Report {
    private String type;
    private String logDir;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getLogDir() { return logDir; }
    public void setLogDir(String logDir) { this.logDir = logDir; }
}
