/*
 * Holds a single Android package-name constant and nothing else.
 */
package ir.garmevio.browser;

final class GarmevioUpdateStore {
    static final String PACKAGE = "ir.mservices.market";
}
