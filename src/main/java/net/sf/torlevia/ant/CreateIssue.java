package net.sf.torlevia.ant;

/**
 * Nested <createIssue tool="jira"/>: the issue tracker for failures.
 */
public class CreateIssue {
    private String tool;

    public String getTool() { return tool; }
    public void setTool(String tool) { this.tool = tool; }
}
