/*
 * Stand-in: the SDK's error body (outside SDK, not available): {"ErrorCode": n, "Message": ".."}.
 */
package com.mindbodyonline.domain.apiModels;

public class ErrorCodeResponse {
    public int ErrorCode;
    public String Message;
}
