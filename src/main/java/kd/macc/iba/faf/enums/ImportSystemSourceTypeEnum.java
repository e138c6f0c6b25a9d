/*
 * The source systems an analysis system's dimensions and measures can be imported from
 * (iba_analysissystem.importsource holds the name).
 */
package kd.macc.iba.faf.enums;

public enum ImportSystemSourceTypeEnum {

    BCM,
    EPM
}
