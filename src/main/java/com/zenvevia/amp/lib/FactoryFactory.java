/*
 * Declares a class with no members, so it holds no state.
 */
package com.zenvevia.amp.lib;

public class FactoryFactory
{
}
