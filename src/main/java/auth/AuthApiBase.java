/*
 * Declares no members; only joins two interfaces under one abstract type.
 */
package auth;

public abstract class AuthApiBase implements r2.a_2.d_2.a_3, r2.a_2.d_2 {
}
