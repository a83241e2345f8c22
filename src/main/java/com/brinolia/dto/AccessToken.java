package com.brinolia.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AccessToken {
    private String accessToken;
    /**
     * 有效期（秒）
     */
    private Long expiresIn;
}
