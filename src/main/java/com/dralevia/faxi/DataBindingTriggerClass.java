/*
 * Empty public class that declares no fields, constructors or methods.
 */
package com.dralevia.faxi;

public class DataBindingTriggerClass {
}
