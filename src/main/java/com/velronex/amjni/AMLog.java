package com.velronex.amjni;

import java.lang.reflect.Method;

public final class AMLog {
   // level is the name of an android.util.Log method, e.g. "d" or "e"
   static void log(String level, String tag, String message) {
      try {
         // Reflection keeps this class free of a compile-time android.util.Log dependency; any
         // failure prints to stdout instead.
         Method method = Class.forName("android.util.Log").getMethod(level, String.class, String.class);
         method.invoke(null, "AMJNI", " <" + tag + "> " + message);
      } catch (Exception e) {
         System.out.println("Load Class/Metheod exception" + e.getMessage());
      }
   }
}
