package in.co.torlevia.ant;

/**
 * Nested <customField key="" value=""/>: a free key/value passed with the run.
 */
public class CustomField {
	private String key;
	private String value;

	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
}
