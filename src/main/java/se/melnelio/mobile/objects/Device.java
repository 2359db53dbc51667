/*
 * Empty package-private class with no fields, methods or constructors declared.
 */
package se.melnelio.mobile.objects;

class Device {
}
