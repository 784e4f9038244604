package net.belteria.personalization.http;

import java.lang.annotation.Annotation;

// Annotation classes are final in Kotlin, so this instance type is written in Java.
public final class LowerCaseAPIImpl implements LowerCaseAPI {
  @Override
  public Class<? extends Annotation> annotationType() {
    return LowerCaseAPI.class;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof LowerCaseAPI)) {
      return false;
    }
    // LowerCaseAPI has no members, so every instance is equal to any other instance of the
    // annotation type, whatever class implements it.
    return true;
  }

  @Override
  public int hashCode() {
    // Zero matches the annotation contract for a type without members, so hash codes agree with
    // those of JVM-created instances.
    return 0;
  }

  @Override
  public String toString() {
    return "@net.belteria.personalization.http.LowerCaseAPI()";
  }
}
