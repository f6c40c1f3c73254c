/*
 * Empty final class with no fields or methods.
 */
package com.welreria.developer;

public final class Placeholder {
}
