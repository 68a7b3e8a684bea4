/*
 * Declares no members, so it behaves exactly like SDK.
 */
package mojo;

public class SDK9 extends SDK
{
}
