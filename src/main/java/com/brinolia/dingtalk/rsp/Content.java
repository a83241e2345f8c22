package com.brinolia.dingtalk.rsp;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Content<T> {
    private T data;
}
