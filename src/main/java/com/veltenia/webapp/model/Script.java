/*
 * Persists a test script through Ebean, holding its name, a TFCKey link and the script text. The
 * transient fields carry the owning project and the file location, and they matter only when
 * saving. save() checks the attached project: offline projects write the script to disk and record
 * where it went, while others fall through to the database. The static helpers flatten entity
 * combinations into maps of column header to value.
 */
package com.veltenia.webapp.model;

import com.peldedex.testpaths.RawJSON;
import com.peldedex.testpaths.Utils;
import com.peldedex.testpaths.scripts.ScriptGenerator;

import io.ebean.Finder;
import io.ebean.Model;
import io.ebean.annotation.WhenCreated;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

@Entity
public class Script extends Model {

  /**
   * Ebean query entry point for Script rows, keyed by the long id.
   */
  public static final Finder<Long, Script> find = new Finder<>(Script.class);

  @Id
  private long id;

  private String name;

  @ManyToOne
  private TFCKey tfcKey;

  /**
   * Script text is mapped to a MEDIUMTEXT column rather than the default string column type.
   */
  @Column(columnDefinition = "MEDIUMTEXT")
  private String content;

  @WhenCreated
  protected Instant createdOn;

  /**
   * Not persisted; callers set the project before save() so it can choose where the script is
   * stored.
   */
  @Transient
  private Project project;

  @Transient
  private String fileName;

  @Transient
  private String filePath;

  /**
   * Has only a setter here; save() reads it and passes it to the filesystem writer.
   */
  @Transient
  private boolean isSuite;

  @Transient
  private boolean isProjectSuite = false;

  public Script() {
  }

  public Script(String name, TFCKey tfcKey, String content) {
    this.name = name;
    this.tfcKey = tfcKey;
    this.content = content;
  }

  public long getId() {
    return this.id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public TFCKey getTfcKey() {
    return tfcKey;
  }

  public void setTfcKey(TFCKey tfcKey) {
    this.tfcKey = tfcKey;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public Instant getCreatedOn() {
    return createdOn;
  }

  public void setCreatedOn(Instant createdOn) {
    this.createdOn = createdOn;
  }

  public Project getProject() {
    return project;
  }

  public void setProject(Project project) {
    this.project = project;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public String getFilePath() {
    return filePath;
  }

  public void setIsSuite(boolean isSuite) {
    this.isSuite = isSuite;
  }

  public boolean isProjectSuite() {
    return isProjectSuite;
  }

  public void setProjectSuite(boolean projectSuite) {
    isProjectSuite = projectSuite;
  }

  /**
   * Builds one flattened map per combo, keeping the order of the input list.
   */
  public static List<Map<String, String>> getHeadersAndValuesFromCombos(List<Map<String, List<com.peldedex.testpaths.Entity>>> combos) {
    List<Map<String, String>> data = new ArrayList<>();
    for (Map<String, List<com.peldedex.testpaths.Entity>> combo : combos) {
      data.add(getHeadersAndValuesFromCombo(combo));
    }
    return data;
  }

  /**
   * Each key is the entity type, an index suffix from the second entity of that type onward, an
   * underscore and the property name; two "user" entities with "email" give "user_email" and
   * "user1_email".
   */
  public static Map<String, String> getHeadersAndValuesFromCombo(Map<String, List<com.peldedex.testpaths.Entity>> combo) {
    Map<String, String> data = new HashMap<String, String>();
    for (String entityType : combo.keySet()) {
      int entityNumberIx = 0;
      for (com.peldedex.testpaths.Entity entity : combo.get(entityType)) {
        for (String key : entity.getProperties().keySet()) {
          Object obj = entity.getProperties().get(key);
          // These two property names are left out of the flattened output.
          if (key.equals("invalids") || key.equals("valids")) {
            continue;
          }
          // RawJSON values go through Utils.toJSON first; every other value goes through
          // String.valueOf, so a null becomes "null".
          if (obj instanceof RawJSON) {
            obj = Utils.toJSON(obj);
          }
          data.put(entityType + (entityNumberIx > 0 ? entityNumberIx : "") + "_" + key, String.valueOf(obj));
        }
        entityNumberIx++;
      }
    }
    return data;
  }

  @Override
  public void save() {
    // Offline projects keep their scripts on the filesystem instead of the database
    if (getProject() != null && getProject().isOffline()) {
      // Slashes are stripped from the TFCKey id before it is used, so an offline save needs a
      // non-null tfcKey.
      String x = Utils.saveScriptToFilesystem(getProject().getDirName(), this.getName(), this.getContent(),
              this.getTfcKey().getId().replace("/", ""), this.isSuite, this.isProjectSuite);
      // An empty returned path means the write failed; the error is only logged, and filePath and
      // fileName keep their old values.
      if (x.isEmpty()) {
        System.err.println("Error while script " + this.getName() + " for project " + getProject().getDirName());
      } else {
        this.filePath = x;
        // The file name is the text after the last "/", so "dir/sub/name" gives "name".
        this.fileName = x.substring(x.lastIndexOf("/") + 1);
        ScriptGenerator.addIncludeResourceFiles(this.getTfcKey().getId(), "scripts", this.fileName);
      }
    } else {
      // Scripts with no project, or with an online project, are stored in the database.
      super.save();
    }
  }
}
