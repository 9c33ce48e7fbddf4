package com.qihoo.egretweb;

public final class R$menu {
    /**
     * Resource id; value must match the packaged resource table.
     */
    public static final int main = 2131165184;
}
