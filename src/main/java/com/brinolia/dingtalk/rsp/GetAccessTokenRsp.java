/*
 * Response type that inherits everything from AccessToken and adds no members.
 */
package com.brinolia.dingtalk.rsp;

import com.brinolia.dto.AccessToken;

public class GetAccessTokenRsp extends  AccessToken {
}
