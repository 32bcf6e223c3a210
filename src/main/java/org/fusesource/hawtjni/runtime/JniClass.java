package org.fusesource.hawtjni.runtime;

public @interface JniClass {
    
    ClassFlag[] flags();
    String name();
    String conditional();
    
}
