package org.fusesource.hawtjni.runtime;

public @interface JniField {
    
    FieldFlag[] flags();
    String accessor();
    String cast();
    String conditional();
    
}
