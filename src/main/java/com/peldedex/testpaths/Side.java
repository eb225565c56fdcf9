/*
 * Parses one side of a condition expression into a typed value: a boolean, an integer or double, a
 * quoted string, or a Stub naming an entity and property. getSide caches instances by exact source
 * text in a static map until resetCache replaces it, so every caller given the same source gets
 * the same object. equals compares toString output.
 */
package com.peldedex.testpaths;

import java.util.HashMap;
import java.util.Map;

class Side implements Cloneable {
  private String text;
  private Object value;
  private boolean isBoolean = false;
  private boolean isNumber = false;
  private boolean isStub = false;
  private boolean isId = false;
  private boolean isString;
  private boolean isNull;
  /**
   * A plain HashMap with no synchronization.
   */
  private static Map<String, Side> cache = new HashMap();

  public Side(String source) {
    text = source.trim();
    // Booleans match the trimmed source.
    if ("true".equals(text)) {
      value = true;
      isBoolean = true;
    } else if ("false".equals(text)) {
      value = false;
      isBoolean = true;
    } else {
      try {
        // Text without a dot goes to Integer.parseInt, so 3000000000 overflows, is not quoted, and
        // ends up as Stub("3000000000", "__id"); text with a dot, such as 1.5, goes to
        // Double.parseDouble.
        if (text.indexOf('.') == -1) {
          value = Integer.parseInt(text);
        } else {
          value = Double.parseDouble(text);
        }
        isNumber = true;
      } catch (Exception e) {
        if ((text.startsWith("\"") && text.endsWith("\""))
              || (text.startsWith("'") && text.endsWith("'"))) {
          isString = true;
          // A lone quote character both starts and ends with itself, so it becomes the empty
          // string instead of reaching substring.
          if(text.length() == 1) {
            value = "";
          } else {
            value = text.substring(1, text.length() - 1);
          }
        } else {
          isStub = true;// assume path
          // A leading $ is dropped, so $user.name and user.name parse the same.
          if (text.startsWith("$")) {
            text = text.substring(1);
          }
          if(text.indexOf(".") != -1) {
            // Only the first two dot-separated parts are used: a.b.c gives Stub(a, b), and a.
            // gives Stub(a, "") because split drops trailing empty parts.
            String[] arr = text.split("[.]");
            if (arr.length > 0) {
              String entityName = arr[0].trim();
              String propertyName = arr.length > 1 ? arr[1].trim() : "";
              value = new Stub(entityName, propertyName);
              isId = "__id".equals(propertyName);
            }
          } else {
            // Bare null or none map to the shared Stub.NULL; any other bare word x means x.__id
            // and is flagged as an id.
            if("null".equals(text) || "none".equals(text)) {
              value = Stub.NULL;
              isNull = true;
            } else {
              value = new Stub(text, "__id");
              isId = true;
            }
          }
        }
      }
    }
  }

  /**
   * The key is the untrimmed source, so " a" and "a" get separate entries for equal Sides.
   */
  public static Side getSide(String source) {
    if(!cache.containsKey(source)) {
      cache.put(source, new Side(source));
    }
    return cache.get(source);
  }

  public Side(Side other) {
    this.text = other.text;
    this.value = other.value;
    this.isBoolean = other.isBoolean;
    this.isNumber = other.isNumber;
    this.isStub = other.isStub;
    this.isId = other.isId;
    this.isString = other.isString;
    this.isNull = other.isNull;
  }

  public boolean isBoolean() {
    return this.isBoolean;
  }

  public boolean isNumber() {
    return this.isNumber;
  }

  public boolean isStub() {
    return this.isStub;
  }

  public boolean isId() {
    return this.isId;
  }

  public boolean isString() {
    return this.isString;
  }

  public Object value() {
    return value;
  }

  @Override
  public String toString() {
    if(isString) {
      return Utils.toJSON(value);
    }
    return value.toString();
  }

  @Override
  public boolean equals(Object obj) {
    // Compares printed forms, so integer 1 and double 1.0 differ because they print as 1 and 1.0.
    Side other = (Side) obj;
    return this.toString().equals(other.toString());
  }

  public boolean isExists() {
    // Checks only the property part, so an exists property on any entity qualifies.
    return isStub && "exists".equals(((Stub) value).propertyName());
  }

  public boolean isCreatedViaPrePath() {
    return isStub && "__created_via_prepath".equals(((Stub) value).propertyName());
  }

  public String entityName() {
    if (!isStub) {
      return null;
    }
    return ((Stub) value).entityName();
  }

  public String entityType() {
    return Expression.getEntityNoIx(entityName());
  }

  public String propertyName() {
    if (!isStub) {
      return null;
    }
    return ((Stub) value).propertyName();
  }

  public Stub stub() {
    return (Stub)value;
  }
  
  /**
   * Replaces the map rather than clearing it, so Sides already handed out stay valid while later
   * getSide calls build fresh ones.
   */
  public static void resetCache() {
    cache  = new HashMap();
  }

  public boolean isNull() {
    return isNull;
  }
}
