package io.zenlevik;

public final class R {}
