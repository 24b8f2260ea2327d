/*
 * Decides where each newly parsed node goes in a DDocument tree, following two fixed tables of
 * per-id flags and allowed-children lists. insertNode stores the node as pendingNode with its id
 * and calls placeNode, first with firstPass set and, if that fails, again without it. placeNode
 * handles special cases, then climbs from the container through its ancestors, asking
 * insertRecursive whether the node fits there directly or inside a chain of synthetic wrappers it
 * builds. The seen-marker flags persist across calls, so repeated ids 41, 13 and 43 are
 * redirected, merged or refused. The node returned is the next insertion point.
 */
package ice.pilots.html4;

class TreeRules {
	private DDocument document;
	private int currentNameId = 0;
	/**
	 * The low byte of an elementFlags entry picks the allowedChildren list; bits 256, 512 and 1024
	 * mark block, inline and scope-end ids.
	 */
	private final static int MASK_BYTE = 255;
	private final static int FLAG_SCOPE_END = 1024;
	private final static int FLAG_BLOCK = 256;
	private final static int FLAG_INLINE = 512;
	/**
	 * Indexed by element name id; an entry of 0 makes insertRecursive stop at that id at once, and
	 * low byte 0 selects the empty list.
	 */
	private final static int[] elementFlags = {
		26, 1797, 769, 769, 771, 775, 512, 1793,
		512, 512, 769, 769, 1796, 2, 512, 785,
		769, 1796, 769, 1793, 512, 532, 516, 772,
		769, 1802, 1796, 1801, 1, 769, 784, 1793,
		1803, 512, 793, 1793, 1793, 1793, 1793, 1793,
		1793, 22, 512, 24, 1793, 772, 512, 512,
		772, 512, 769, 780, 769, 516, 512, 774,
		778, 512, 795, 795, 775, 1802, 782, 527,
		513, 512, 776, 769, 769, 769, 791, 781,
		1793, 1793, 769, 1793, 791, 769, 769, 786,
		19, 516, 783, 531, 516, 531, 783, 533,
		1793, 1793, 1802, 1793, 0,

	};

	// indexed by the low byte of an elementFlags entry
	private final static int[][] allowedChildren = {
		new int[] {},
		new int[] {
			92, 1, 2, 3, 5, 7, 9, 10,
			11, 14, 15, 18, 19, 24, 29, 31,
			44, 45, 46, 47, 50, 51, 55, 60,
			67, 68, 69, 70, 71, 72, 73, 74,
			75, 77, 78, 82, 88, 89, 91
		},
		new int[] {
			92, 1, 2, 3, 4, 5, 7, 9,
			10, 11, 12, 14, 15, 17, 18, 19,
			23, 24, 25, 26, 27, 29, 30, 31,
			32, 35, 36, 37, 38, 39, 40, 42,
			44, 45, 46, 47, 48, 49, 50, 51,
			55, 56, 58, 59, 60, 61, 64, 66,
			67, 68, 69, 70, 71, 72, 73, 74,
			75, 77, 78, 79, 82, 88, 89, 90,
			91
		},
		new int[] {
			92, 1, 2, 3, 5, 7, 9, 10,
			11, 14, 15, 18, 19, 24, 29, 31,
			44, 45, 46, 47, 50, 51, 55, 60,
			64, 67, 68, 69, 70, 71, 72, 73,
			74, 75, 77, 78, 82, 88, 89, 91
		},
		new int[] {
			92, 1, 2, 3, 4, 5, 7, 9,
			10, 11, 12, 14, 15, 17, 18, 19,
			24, 25, 26, 27, 29, 30, 31, 32,
			35, 36, 37, 38, 39, 40, 42, 44,
			45, 46, 47, 49, 50, 51, 55, 56,
			58, 59, 60, 61, 64, 66, 67, 68,
			69, 70, 71, 72, 73, 74, 75, 76,
			77, 78, 79, 82, 88, 89, 90, 91
		},
		new int[] {
			92, 2, 3, 5, 7, 9, 10, 11,
			14, 15, 18, 19, 24, 29, 31, 44,
			45, 46, 47, 50, 51, 55, 60, 67,
			68, 69, 70, 71, 72, 73, 74, 75,
			77, 78, 82, 88, 89, 91
		},
		new int[] {
			4, 6, 12, 17, 25, 26, 27, 30,
			32, 35, 36, 37, 38, 39, 40, 42,
			49, 56, 58, 59, 61, 64, 66, 79,
			90
		},
		new int[] {
			92, 1, 2, 3, 4, 5, 7, 9,
			10, 11, 12, 14, 15, 17, 18, 19,
			24, 25, 26, 27, 29, 30, 31, 32,
			35, 36, 37, 38, 39, 40, 42, 44,
			45, 46, 47, 49, 50, 51, 55, 56,
			58, 59, 60, 61, 64, 65, 66, 67,
			68, 69, 70, 71, 72, 73, 74, 75,
			77, 78, 79, 82, 88, 89, 90, 91
		},
		new int[] {
			92, 1, 2, 3, 7, 10, 14, 15,
			18, 19, 24, 29, 44, 45, 46, 47,
			50, 51, 55, 67, 68, 69, 70, 71,
			73, 74, 75, 82, 88, 89, 91
		},
		new int[] {22, 28},
		new int[] {25, 53, 56, 61, 90},
		new int[] {
			92, 1, 2, 3, 4, 5, 7, 9,
			10, 11, 12, 14, 15, 17, 18, 19,
			24, 25, 26, 27, 29, 30, 31, 35,
			36, 37, 38, 39, 40, 42, 44, 45,
			46, 47, 49, 50, 51, 55, 56, 58,
			59, 60, 61, 64, 66, 67, 68, 69,
			70, 71, 72, 73, 74, 75, 77, 78,
			79, 82, 88, 89, 90, 91
		},
		new int[] {
			92, 1, 2, 3, 5, 7, 9, 10,
			11, 14, 15, 18, 19, 24, 29, 31,
			44, 45, 46, 47, 50, 55, 60, 67,
			68, 69, 70, 71, 72, 73, 74, 75,
			77, 78, 82, 88, 89, 91
		},
		new int[] {62, 63, 70},
		new int[] {63},
		new int[] {92},
		new int[] {
			92, 1, 2, 3, 4, 5, 7, 9,
			10, 11, 12, 14, 15, 17, 18, 19,
			24, 25, 26, 27, 29, 30, 31, 32,
			35, 36, 37, 38, 39, 40, 42, 44,
			45, 46, 47, 49, 50, 51, 52, 55,
			56, 58, 59, 60, 61, 64, 66, 67,
			68, 69, 70, 71, 72, 73, 74, 75,
			77, 78, 79, 82, 88, 89, 90, 91
		},
		new int[] {
			92, 2, 3, 4, 5, 7, 9, 10,
			11, 12, 14, 17, 18, 19, 24, 25,
			26, 27, 29, 31, 35, 36, 37, 38,
			39, 40, 42, 44, 46, 50, 55, 56,
			58, 59, 60, 61, 64, 66, 67, 68,
			69, 70, 72, 73, 74, 75, 77, 78,
			79, 88, 89, 90, 91
		},
		new int[] {16, 20, 21, 70, 80, 83, 85},
		new int[] {70, 76, 87},
		new int[] {20},
		new int[] {70, 76, 81, 84},
		new int[] {8, 49, 54, 57, 60, 70, 76, 86},
		new int[] {92},
		new int[] {13, 34, 41, 58, 70},
		new int[] {33, 34, 58},
		new int[] {43},
		new int[] {
			92, 1, 2, 3, 4, 5, 7, 9,
			10, 11, 12, 13, 14, 15, 17, 18,
			19, 24, 25, 26, 27, 29, 30, 31,
			32, 35, 36, 37, 38, 39, 40, 42,
			44, 45, 46, 47, 49, 50, 51, 55,
			56, 58, 59, 60, 61, 64, 66, 67,
			68, 69, 70, 71, 72, 73, 74, 75,
			76, 77, 78, 79, 82, 88, 89, 90,
			91
		},
	};
	/**
	 * The node still waiting to be attached, or the outermost synthetic wrapper built around it so
	 * far; null once a branch attached it, which ends insertRecursive's loop.
	 */
	private DNode pendingNode;
	/**
	 * The last id-55 element placed; later id-6 nodes whose container is not a 55 are appended to
	 * it instead.
	 */
	private DMapElement currentMapNode;
	/**
	 * True on insertNode's first attempt: block containers then refuse, and insertRecursive never
	 * descends through inline ids.
	 */
	private boolean firstPass;
	/**
	 * Ids already expanded by insertRecursive, so cycles between the children lists cannot recurse
	 * forever; placeNode replaces it on each call.
	 */
	private boolean[] visited;
	/**
	 * Set the first time a 41, 13 or 43 is placed or wrapped; only the constructor sets them
	 * false.
	 */
	private boolean seenHeadMarker;
	private boolean seenBodyMarker;
	private boolean seenRootMarker;

	/**
	 * Recursively check if pendingNode can be inserted at an allowed place starting from root.
	 * 
	 * @return true if pendingNode will be inserted below root
	 */
	private final boolean insertRecursive(int root) {
		int flags = elementFlags[root];

		// A zero entry has no children list, so nothing can be placed under it.
		if (flags == 0) {
			visited[root] = true;
			return false;
		}

		int[] children = allowedChildren[flags & MASK_BYTE];

		// On a direct hit nothing is built here; the caller wraps or appends pendingNode.
		for (int i = 0; i < children.length; i++) {
			if (children[i] == currentNameId)
				return true;
		}

		// Marked before the children are tried, so a list that leads back here skips this id.
		visited[root] = true;

		for (int i = 0; (i < children.length) && (pendingNode != null); i++) {
			int child = children[i];

			if (visited[child])
				continue; // don't visit twice

			if ((firstPass || child != 87) &&
			    ((elementFlags[child] & FLAG_INLINE) != 0))
				continue; // don't recurse into an inline element (except 87 on the second pass)

			// The node fits somewhere under child. Each level wraps pendingNode once while
			// unwinding, so the wrappers mirror the path: if X allows only B and B allows the
			// node, insertRecursive(X) leaves pendingNode as a synthetic B holding the node, ready
			// for placeNode to append to X.
			if (insertRecursive(child)) {
				// A deeper level already attached the node to an existing element.
				if (pendingNode == null)
					return true;

				if (child == 41) {
					// After the first 41, the node goes into the element getHead returns. If
					// getHead finds none, a synthetic 41 is created under the document element to
					// hold it.
					if (seenHeadMarker) {
						DNode head = document.getHead();
						if (head != null) {
							head.appendChild(pendingNode);
							pendingNode = null;
						}
						else {
							DElement headElement =
								document.createElementForTag(child);
							document.getDocumentElement().appendChild(headElement);
							headElement.setSynthetic(true);
							headElement.appendChild(pendingNode);
							pendingNode = null;
						}
						return true;
					}
					else {
						seenHeadMarker = true;
					}
				}
				else if (child == 13) {
					// After the first 13, the node goes into the element getBody returns. If there
					// is none, nothing is appended, but pendingNode is still cleared, which ends
					// the search.
					if (seenBodyMarker) {
						DElement body = (DElement)document.getBody();

						if (body != null)
							body.appendChild(pendingNode);

						pendingNode = null;
						return true;
					}
					else {
						seenBodyMarker = true;
					}
				}
				else if (child == 43) {
					// A second 43 makes this whole level report no fit, without trying its
					// remaining children.
					if (seenRootMarker)
						return false;
					else
						seenRootMarker = true;
				}

				DElement synthNode = document.createElementForTag(child);
				synthNode.setSynthetic(true); // mark it synthetic
				synthNode.appendChild(pendingNode);
				pendingNode = synthNode;
				return true;
			}
		}
		return false;
	}

	/**
	 * This method does several things:
	 * 1) check if container is allowed to hold child
	 * 2) insert any optional container elements if needed 
	 * 3) it indicates a failure by returning null 
	 * 4) it indicates success by returning the next possible insertion point
	 *    which will often be the returned child but not always
	 * 5) sets currentMapNode if currentNameId is 55
	 * @param container, container for the child
	 * @param child, the child to insert
	 * @return returns an insertion point if successful, null otherwise
	 */
	private DNode placeNode(DNode container, DNode child) {
		int containerId = container.getNameId();

		// The child becomes the next insertion point only if its flags select a children list;
		// otherwise the container stays current.
		if (containerId == 59) {
			// always insert the child directly into this container
			container.appendChild(child);
			return (elementFlags[child.getNameId()] & MASK_BYTE) != 0 ? child : container;
		}
		else if (containerId == 58) {
			// Here ids other than 33 and 34 are returned without being attached, leaving the
			// container as the insertion point.
			if (currentNameId != 33 &&
			    currentNameId != 34)
				return container;
		}

		// Ids beyond the tables have no rules, so the child is appended as is; for id 92 the
		// container stays current.
		if ((containerId >= elementFlags.length) || (currentNameId >= elementFlags.length))
			{
				container.appendChild(child);
				if (currentNameId == 92)
					return container;
				return child;
			}

		int containerFlags = elementFlags[containerId];

		if (containerFlags >= 0) {
			int[] allowed = allowedChildren[containerFlags & MASK_BYTE];

			for (int i = 0; i < allowed.length; i++) {
				if (allowed[i] == currentNameId) {
					// only allow these elements once
					if (currentNameId == 41) {
						if (seenHeadMarker) {
							// A repeated 41 or 13 is not appended; the existing element becomes
							// the insertion point, so the content that follows lands there.
							return container.doc.getHead();
						}
						else {
							seenHeadMarker = true;
						}
					}
					else if (currentNameId == 13) {
						if (seenBodyMarker) {
							return (DNode)container.doc.getBody();
						}
						else {
							seenBodyMarker = true;
						}
					}
					else if (currentNameId == 43) {
						if (seenRootMarker)
							return null;
						else
							seenRootMarker = true;
					}
					// No wrapper has been built yet, so pendingNode is still the child. The child
					// is returned if it can hold children, otherwise its new parent, the
					// container.
					container.appendChild(pendingNode);
					if ((elementFlags[child.getNameId()] & MASK_BYTE) != 0)
						return child;
					else
						return child.getParent();
				}
			}
		}

		if (currentNameId == 92) {
			// Id 92 is handled as a DTextNode: whitespace-only text that the container does not
			// allow is not attached.
			if (((DTextNode)child).isWhitespace()) {
				return container;
			}
		}
		else if (currentNameId == 43) {
			// The once-only checks repeat for nodes that need wrappers; a repeated 43 or 41 fails
			// at once.
			if (seenRootMarker)
				return null;
			else
				seenRootMarker = true;
		}
		else if (currentNameId == 41) {
			if (seenHeadMarker)
				return null;
			else
				seenHeadMarker = true;
		}
		else if (currentNameId == 13) {
			if (seenBodyMarker) {
				// a second body: merge it into the existing one
				DElement body = (DElement)document.getBody();
				DElement pendingElement = (DElement)pendingNode;

				if (body != null && pendingElement != null) {
					body.merge(pendingElement);
				}
				else if (body == null && pendingElement != null) {
					// With no existing 13 element, the repeat is attached under the document
					// element and becomes the insertion point.
					document.getDocumentElement().appendChild(pendingElement);
					return pendingElement;
				}
				return null;
			}
			else {
				seenBodyMarker = true;
			}
		}

		if (currentNameId == 55) {
			// After recording the 55, control falls through to normal placement of the 55 itself.
			currentMapNode = (DMapElement)child;
		}
		else if (currentNameId == 6) {
			if (containerId != 55) {
				if (currentMapNode != null) {
					currentMapNode.appendChild(child);
					return container;
				}
			}
		}

		visited = new boolean[elementFlags.length];

		// Climbs from the container toward the root. At each proxy the structural special cases
		// come first, then insertRecursive tries the proxy's id, and block and scope flags decide
		// whether climbing on is allowed.
		DNode proxy = container;
		do {
			// An empty container whose flags select list 10 takes a 64 directly, or any other id
			// wrapped in a synthetic 53, unless the node is itself a 53.
			if ((elementFlags[containerId] & MASK_BYTE) ==
			    10 && currentNameId != 53) {
				if (!proxy.hasChildNodes()) {
					// wrap the child in a synthetic element unless it is a 64
					if (currentNameId == 64) {
						proxy.appendChild(child);
						return child;
					}
					else {
						DElement listItem = document.createElementForTag(53);
						proxy.appendChild(listItem);
						listItem.setSynthetic(true);
						listItem.appendChild(child);
						return child;
					}
				}
			}
			else if (containerId == 1 && currentNameId == 64) {
				proxy.appendChild(child);
				return child;
			}
			else if (currentNameId == 53 && containerId != 53) {
				if (containerId == 64)
				{
					// The container is a 64 whose parent is a 53, so the new 53 is appended to
					// that 53's parent, becoming its sibling.
					DNode parent = proxy.getParent();
					int parentNameId = parent.getNameId();

					if (parentNameId == 53) {
						parent.getParent().appendChild(child);
						return child;
					}
				}

				// look for an enclosing 53 element first
				for (DNode node = proxy; node != null; node = node.getParent()) {
					DNode parentNode = node.getParent();

					if (parentNode == null)
						continue;

					int pNameId = parentNode.getNameId();
					switch (pNameId) {
						case 53:
							// A synthetic enclosing 53 is just made real, and the new 53 is not
							// attached. Under a real one, the branch on the path is moved into the
							// new 53, which is then appended to the enclosing 53's parent.
							if (((DElement)parentNode).getSynthetic()) {
								((DElement)parentNode).setSynthetic(false);
							}
							else {
								parentNode.removeChild(node);
								pendingNode.appendChild(node);
								parentNode.getParent().appendChild(pendingNode);
							}
							return container;
					}
					containerId = pNameId;
				}

				// containerId now holds the last parent id the loop above assigned. Unless that is
				// 90, a synthetic 90 with a 13px left margin is created under the proxy to hold
				// the 53.
				if (containerId != 90) {
					DElement listElement = document.createElementForTag(90);
					listElement.setAttribute("style", "margin-left: 13px");
					proxy.appendChild(listElement);
					listElement.setSynthetic(true);
					listElement.appendChild(child);
					return child;
				}
			}
			else if (containerId == 31) {
				// Inside a 31 these ids are placed beside the proxy, not inside it.
				if (currentNameId == 90 ||
				    currentNameId == 64 ||
				    currentNameId == 17 ||
				    currentNameId == 27) {
					proxy.appendSibling(child);
					return child;
				}
			}
			else if (currentNameId == 53 &&
			         containerId == 53) {
				// A 53 inside a 53 is appended to the outer 53's parent, as a sibling.
				DNode parent = proxy.getParent();
				parent.appendChild(pendingNode);
				return child;
			}

			if (insertRecursive(containerId)) {
				// insertRecursive will have setup the appropriate pendingNodes for the
				// test above, out of the context of insertRecursive
				if (pendingNode != null)
					proxy.appendChild(pendingNode);

				if ((elementFlags[child.getNameId()] & MASK_BYTE) != 0)
					return child;
				else
					return child.getParent();
			}
			else if (proxy != null) {
				if ((elementFlags[containerId] & FLAG_BLOCK) != 0) {
					if (firstPass) {
						// no block elements on the first pass
						return null;
					}
					else if ((elementFlags[containerId] & FLAG_SCOPE_END) == 0) {
						return null;
					}
				}

				// text is not moved further up the tree
				if (currentNameId == 92) {
					return null;
				}
			}

			proxy = proxy.getParent();
			if (proxy != null) {
				containerId = proxy.getNameId();

				// Consecutive 81s are merged into the enclosing 81 instead of nesting, and that 81
				// becomes the insertion point.
				if (currentNameId == 81 &&
				    containerId == currentNameId) {
					((DElement)proxy).merge((DElement)child);
					return proxy;
				}
			}
		} while (proxy != null);

		return null; // unable to place node
	}

	/**
	 * Sets the shared state that placeNode and insertRecursive read, then tries a strict pass and
	 * a looser one. Returns the next insertion point, or the container itself when nothing fit.
	 */
	DNode insertNode(DNode container, DNode child) {
		DNode res;

		pendingNode = child;
		currentNameId = child.getNameId();
		firstPass = true;

		res = placeNode(container, child);

		if (res == null) {
			// The second pass keeps the seen markers and pendingNode as the first left them. It
			// lets the climb pass scope-end blocks and lets insertRecursive descend through 87.
			firstPass = false;
			res = placeNode(container, child);

			if (res == null) {
				// place the child before the nearest enclosing 79 element
				int id = container.getNameId();

				// As a last step, a child that fits nowhere inside 79, 87 or 80 is put just before
				// the nearest enclosing 79. If there is none, it stays unattached.
				if ((id == 79) || (id == 87) ||
				    (id == 80)) {
					DNode insertPoint = container;
					for (; insertPoint != null;
					     insertPoint = insertPoint.getParent()) {
						if (insertPoint.getNameId() == 79) {
							break;
						}
					}

					DNode parent = insertPoint == null ? null : insertPoint.getParent();

					if (parent != null) {
						parent.insertBefore(child, insertPoint);
					}
				}
			}

			// Even when the child was moved before a 79, the container stays the insertion point.
			if (res == null) {
				res = container;
			}
		}

		return res;
	}

	boolean isScopeBoundary(DNode container, int nameId) {

		// nameId is only compared with 59 and 58; after that the container's own flags decide.
		// Scope-end and non-block ids are boundaries, plain blocks are not, and ids beyond the
		// tables never are.
		if (nameId == 59)
			return true;

		if (nameId == 58)
			return true;

		int containerId = container.getNameId();

		if (containerId >= elementFlags.length)
			return false;

		int flags = elementFlags[containerId];

		if ((flags & FLAG_SCOPE_END) != 0)
			return true;
		else if ((flags & FLAG_BLOCK) != 0)
			return false;
		else
			return true;
	}

	boolean isFormattingEmpty(DNode formattingTag) {
		// Any child gives true at once. Otherwise the walk climbs while each node is its parent's
		// first child: reaching a 64, 26 or 81 gives false, and an earlier sibling or the root
		// gives true. E.g. an empty tag that is the first child of a 64 gives false.
		if (formattingTag.getFirstChild() != null)
			return true;

		for (DNode node = formattingTag; node != null;) {
			int nameId = node.getNameId();

			if (nameId == 64 || nameId == 26 ||
			    nameId == 81) {
				return false;
			}

			DNode parent = node.getParent();

			if (parent == null)
				return true;

			if (parent != null && parent.getFirstChild() != node)
				return true;

			node = parent;
		}
		return true;
	}

	TreeRules(DDocument doc) {
		// No method resets the seen markers, so they cover every insertNode call made on this
		// object.
		firstPass = true;
		seenHeadMarker = seenBodyMarker = seenRootMarker = false;
		document = doc;
	}
}
