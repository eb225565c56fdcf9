/*
 * Value for an entity.property reference, printed as entityName.propertyName; an entity named null
 * prints as null and marks the NULL sentinel.
 */
package com.peldedex.testpaths;

public class Stub {
  public static final Object NULL = new Stub("null", "");
  private String entityName;
  private String propertyName;

  public Stub(String entityName, String propertyName) {
    this.entityName = entityName;
    this.propertyName = propertyName;
  }

  public String toJSON() {
    return toString();
  }

  @Override
  public String toString() {
    // Any stub whose entity is the text null prints as null, whatever its property.
    if(entityName.equals("null")) {
      return "null";
    }
    return entityName + "." + propertyName;
  }

  @Override
  public boolean equals(Object other) {
    // Equality goes by printed form, so Stub("null", x) equals Stub.NULL.
    if (other instanceof Stub) {
      return toString().equals(((Stub) other).toString());
    }
    return false;
  }

  @Override
  public Stub clone() {
    return new Stub(entityName, propertyName);
  }

  public String entityName() {
    return entityName;
  }

  public String propertyName() {
    return propertyName;
  }

  public boolean isNull() {
    return entityName.equals("null");
  }
}
