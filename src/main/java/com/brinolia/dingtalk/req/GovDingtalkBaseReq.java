/*
 * Abstract serializable base for request objects, with no members of its own.
 */
package com.brinolia.dingtalk.req;

import java.io.Serializable;

public abstract class GovDingtalkBaseReq implements Serializable {
}
