/*
 * Declares a public class in the effects package that has no members.
 */
package com.fendara.views.effects;

public class BlurPicassoTransformation {
}
