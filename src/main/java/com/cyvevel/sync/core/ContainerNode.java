package com.cyvevel.sync.core;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Node holding child leaves and child containers, each found by type.
 */
public final class ContainerNode extends FourCcBase {

	/** The timestamp for the container. */
	public final long timestamp;
/** Leaf nodes that are contained by this container. */
public final ArrayList leaves;

/** Container nodes that are contained by this container. */
public final ArrayList containers;

/**
* Construct a container node.
*
* @param type The corresponding container type.
* @param timestamp The timestamp for the container.
*/
public ContainerNode(int type, long timestamp) {
super(type);
this.timestamp = timestamp;
leaves = new ArrayList<>();
containers = new ArrayList<>();
}

/** Returns the child leaf of the specified type, or null if no such child exists. */
public LeafNode findLeaf(int type) {
// Linear scan in insertion order; the first child of a matching type wins.
final int size = leaves.size();
for (int i = 0; i < size; i++) {
// Elements are cast, so a child of any other class throws ClassCastException here.
LeafNode atom = (LeafNode) leaves.get(i);
if (atom.type == type) {
return atom;
}
}
return null;
}

/** Returns the child container of the specified type, or null if no such child exists. */
public ContainerNode findContainer(int type) {
final int size = containers.size();
for (int i = 0; i < size; i++) {
ContainerNode atom = (ContainerNode) containers.get(i);
if (atom.type == type) {
return atom;
}
}
return null;
}

@Override
public String toString() {
// The type is printed as its four-character code.
return fourCc(this.type)
+ " leaves: "
+ Arrays.toString(leaves.toArray())
+ " containers: "
+ Arrays.toString(containers.toArray());
}

}
