package org.fusesource.hawtjni.runtime;

public @interface T32 {    
}
