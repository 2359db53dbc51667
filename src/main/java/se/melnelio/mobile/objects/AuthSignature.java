/*
 * Plain mutable holder pairing a username with a password.
 */
package se.melnelio.mobile.objects;

public class AuthSignature {
    public String username;
    public String password;
}
