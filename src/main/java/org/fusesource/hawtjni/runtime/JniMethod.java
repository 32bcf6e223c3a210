package org.fusesource.hawtjni.runtime;

public @interface JniMethod {
    
    MethodFlag[] flags();
    String accessor();
    String copy();
    String cast();
    String conditional();
    JniArg[] callbackArgs();
    
}
