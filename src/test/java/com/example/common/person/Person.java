package com.example.common.person;

/**
 * The parameter type the javadoc layout of JBossAclKernel names.
 */
public class Person {
}
