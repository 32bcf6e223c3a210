package org.fusesource.hawtjni.runtime;

public @interface JniArg {
    
    ArgFlag[] flags();
    String cast();
    
}
