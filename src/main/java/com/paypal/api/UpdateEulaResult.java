/*
 * Adds no fields, so an update result carries only the inherited schemaVersion and statusText.
 */
package com.paypal.api;

public class UpdateEulaResult extends ReflectiveModel {
}
