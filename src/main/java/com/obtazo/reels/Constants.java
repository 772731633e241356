/*
 * Holds app-wide constants; SERVER_TYPE is read once, at class initialization, from the
 * SERVER_TYPE string in BuildConfig and falls back to LOCAL when that field does not exist.
 */
package com.obtazo.reels;

import java.lang.reflect.Field;

public class Constants {
  public static final String GOOGLE_API_KEY = "YOUR_GOOGLE_API_KEY";

  public static final ServerType SERVER_TYPE = reflectServerType(ServerType.LOCAL);

  /*
   * reflection to the SERVER_TYPE field in BuildConfig.
   */
  private static final ServerType reflectServerType(ServerType defaultValue) {
    try {
      Class<BuildConfig> clazz = BuildConfig.class;
      try {
        Field f = clazz.getField("SERVER_TYPE");
        Object obj = f.get(null); // static field
        // A null or non-String value throws, as does a string matching no ServerType constant;
        // thrown from a static initializer, either surfaces as ExceptionInInitializerError.
        if (obj instanceof String) {
          defaultValue = ServerType.valueOf((String) obj);
        } else {
          throw new IllegalArgumentException("SERVER_TYPE field not String or null");
        }
      } catch (NoSuchFieldException e) {
        // the field not exists, return default value
      }
    } catch (IllegalAccessException e) {
      throw new RuntimeException("unexpected", e);
    }
    return defaultValue;
  }
}
