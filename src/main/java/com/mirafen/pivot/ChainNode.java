package com.mirafen.pivot;

public class ChainNode {
	public static class Builder {
	}
	public static class ItemList {
	}
	public static class NodeList {
	}
}
