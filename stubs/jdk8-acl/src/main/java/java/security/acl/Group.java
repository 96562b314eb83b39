/*
 * Stand-in for java.security.acl.Group, which JDK 8 had and Java 17 dropped.
 * picketbox's SimpleGroup and TAMLoginModule use it. Needs -Xbootclasspath/a at run time.
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Group extends Principal {

    boolean addMember(Principal user);

    boolean removeMember(Principal user);

    boolean isMember(Principal member);

    Enumeration<? extends Principal> members();
}
