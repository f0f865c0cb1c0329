// Stand-in for ResponseData of Google's License Verification Library: the raw server response.
// The stand-in licence server sends none, so it carries nothing.
package com.android.vending.licensing;

public class ResponseData {
}
