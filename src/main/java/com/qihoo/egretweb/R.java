package com.qihoo.egretweb;

public final class R {
}
