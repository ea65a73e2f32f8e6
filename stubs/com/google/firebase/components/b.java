// Stand-in for Firebase's component container (com.google.firebase.components.b), which no registry serves.
package com.google.firebase.components;

/**
 * What a component is built against. Nothing in the tree looks anything up in it.
 */
public interface b {
}
