package org.jboss.security.acl;

/**
 * A criteria expression of a Permission. Its id is the criteriaId of the resources it applies to.
 * 
 * @see Resource#evaluate(String)
 */
public class Criteria extends Attribute {
}
