/*
 * Plain holder for the cell fields cellId, lac, mcc, mnc and radioType, with no behaviour of its
 * own.
 */
package com.huawei.juad.android.data;

public class CellIdInfo {
    public int cellId;
    public int lac;
    public int mcc;
    public int mnc;
    public String radioType;
}
