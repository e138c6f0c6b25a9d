/*
 * The kinds of a data source (iba_datasource.datasourcetype holds the kind's name): the BCM and EPM
 * systems, general ledger balances, temporary tables and inventory period balances.
 */
package kd.macc.iba.faf.enums;

public enum DataSourceTypeEnum {

    BCM,
    EPM,
    GLBALANCE,
    TEMPPORARY,
    INV_PERIODBALANCE
}
