/*
 * Callback interface that hands back a result string and an error string.
 */
package th.co.daldero.ag.android;

public interface PurchaseInfoCallback
{
    void InfoCallback(String result, String error);
}
