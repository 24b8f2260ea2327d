/*
 * Tracks a text range as start and end nodes with offsets. Every setter calls
 * updateCommonAncestor, which finds the nearest shared ancestor and then, through
 * normalizeBoundaries, records the ancestor chain of each boundary in startSideNodes and
 * endSideNodes and swaps the ends if the end lies before the start. toString and containsNode rely
 * on those two tables to decide which siblings fall between the boundaries, so they only give
 * results after a setter has run with both nodes in one tree.
 */
package ice.pilots.html4;

import java.util.Hashtable;

public class DRange {

    DNode startNode;
    int startOffset;
    DNode endNode;
    int endOffset;
    DNode commonAncestor;
    DDocument document;

    /**
     * Climbing from node toward the common ancestor, each level scans siblings: to the left,
     * meeting an end-side node first puts node after the end (false) and a start-side node first
     * puts it inside (true); to the right the roles flip. If no level decides, false is returned
     * once the common ancestor is reached.
     */
    boolean containsNode(DNode node) {
        if (node == startNode || node == endNode) {
            return true;
        }
        //find next sibling and previous
        while (node != null && node != commonAncestor) {
            DNode curNode = node.prev;
            while (curNode != null) {
                if (endSideNodes.get(curNode) != null) {
                    return false;
                }
                if (startSideNodes.get(curNode) != null) {
                    return true;
                }
                curNode = curNode.prev;
            }
            curNode = node.next;
            while (curNode != null) {
                if (startSideNodes.get(curNode) != null) {
                    return false;
                }
                if (endSideNodes.get(curNode) != null) {
                    return true;
                }
                curNode = curNode.next;
            }
            node = node.parent;
        }
        return false;
    }

    private final void normalizeBoundaries() {
        //make sure start always belongs to left side of tree and
        //end to right, swapping them if end precedes start
        if (startNode == null || endNode == null || commonAncestor == null) {
            return;
        }

        DNode curNode = startNode;
        DNode firstStartChild = null;
        DNode firstEndChild = null;
        //find startside nodes
        startSideNodes.put(curNode, curNode);
        while (curNode != commonAncestor) {
            startSideNodes.put(curNode, curNode);
            // firstStartChild ends as the common ancestor's child on the start path, or null when
            // the start node is the ancestor; firstEndChild is found the same way for the end.
            firstStartChild = curNode;
            curNode = curNode.parent;
        }
        curNode = endNode;
        endSideNodes.put(curNode, curNode);
        while (curNode != commonAncestor) {
            endSideNodes.put(curNode, curNode);
            firstEndChild = curNode;
            curNode = curNode.parent;
        }

        if (firstStartChild != firstEndChild ||
                startNode == endNode) {
            //walk right from the end side child; reaching the
            //start side child means start lies after end
            curNode = firstEndChild;
            while (curNode != null && curNode != firstStartChild) {
                curNode = curNode.next;
            }
            // For a single node only the offsets matter: with offsets 7 and 3 both first children
            // are null, curNode stays null and equals firstStartChild, so the offsets are swapped
            // to 3 and 7.
            if (startNode == endNode) {
                if (startOffset <= endOffset) {
                    return;
                }
            }
            if (curNode != firstStartChild) {
                return;
            }
            //reverse start and end
            curNode = startNode;
            startNode = endNode;
            endNode = curNode;
            int tempOffset = startOffset;
            startOffset = endOffset;
            endOffset = tempOffset;
            //swap startBoundaries and endboundaries so they are consistent
            Hashtable tempTable = startSideNodes;
            startSideNodes = endSideNodes;
            endSideNodes = tempTable;
        }
    }

    private final void updateCommonAncestor() {
        // Tables are cleared first so chains from earlier boundaries cannot mix with the new ones;
        // if the nodes share no ancestor, commonAncestor stays null and normalization is skipped.
        startSideNodes.clear();
        endSideNodes.clear();
        commonAncestor = null;
        DNode curStartNode = startNode;
        DNode curEndNode;
        // For each ancestor of the start, itself included, the end's ancestors are scanned; the
        // first match is the nearest common ancestor, at a cost of the product of the two depths.
        while (curStartNode != null) {
            curEndNode = endNode;
            while (curEndNode != null) {
                if (curEndNode == curStartNode) {
                    break;
                }
                curEndNode = curEndNode.parent;
            }
            if (curEndNode == curStartNode) {
                commonAncestor = curEndNode;
                normalizeBoundaries();
                break;
            }
            curStartNode = curStartNode.parent;
        }

    }

    private final void appendNodeText(DNode node, StringBuffer sb) {
        if (node == null) {
            return;
        }
//text is easy
        if (node instanceof DTextNode) {
            DTextNode text = (DTextNode) node;
            // Example: for chars "hello", as start node with offset 2 it appends "llo", and as end
            // node with offset 2 it appends "he".
            if (node == startNode) {
                sb.append(text.chars, startOffset, text.getLength() - startOffset);
            } else if (node == endNode) {
                sb.append(text.chars, 0, endOffset);
            } else {
                sb.append(text.chars);
            }
        } else {
            //from left, crawl until find a start side node
            DNode curNode = node.first;
            //node is start side node, wait until startnode
            if (startSideNodes.get(node) != null) {
                // Children before the one on the start path are skipped, that child is recursed
                // into, and all later siblings are copied whole.
                while (curNode != null && startSideNodes.get(curNode) == null) {
                    curNode = curNode.next;
                }
                while (curNode != null) {
                    appendNodeText(curNode, sb);
                    curNode = curNode.next;
                }
                //is end side node, appendText until it reaches end Node
            } else {
                if (endSideNodes.get(node) != null) {
                    while (curNode != null) {
                        appendNodeText(curNode, sb);
                        // Stops right after recursing into the child on the end path, so its later
                        // siblings are excluded.
                        if (endSideNodes.get(curNode) != null) {
                            return;
                        }
                        curNode = curNode.next;
                    }
                } else {
                    //belongs to a null side node, just add everything
                    while (curNode != null) {
                        appendNodeText(curNode, sb);
                        curNode = curNode.next;
                    }
                }
            }
        }
    }
    private Hashtable startSideNodes = new Hashtable();
    private Hashtable endSideNodes = new Hashtable();

    public String toString() {
        if (startNode == null || endNode == null || commonAncestor == null) {
            return null;
        }
        // A range inside one text node is a direct slice from startOffset to endOffset; inside any
        // other single node the result is null.
        if (startNode == endNode) {
            if (startNode instanceof DTextNode) {
                DTextNode text = (DTextNode) startNode;
                return new String(text.chars, startOffset, endOffset - startOffset);
            }
            return null;
        }
        StringBuffer sb = new StringBuffer();
        DNode curNode = commonAncestor.first;
        // Begins at the common ancestor's child on the start path and stops after the child on the
        // end path; an empty buffer is reported as null.
        while (curNode != null && startSideNodes.get(curNode) == null) {
            curNode = curNode.next;
        }
        if (curNode != null) {
            while (curNode != null) {
                appendNodeText(curNode, sb);
                if (endSideNodes.get(curNode) != null) {
                    break;
                }
                curNode = curNode.next;
            }
        }
        if (sb.length() == 0) {
            return null;
        }
        return sb.toString();
    }

    DNode getCommonAncestor() {
        return commonAncestor;
    }

    /**
     * setRange sets both ends before one recomputation; setStart and setEnd recompute with the
     * other end unchanged, and normalization may swap the ends, so the node passed to setStart can
     * end up as the end.
     */
    void setRange(DNode start, int startOff, DNode end, int endOff) {
        startNode = start;
        startOffset = startOff;
        endNode = end;
        endOffset = endOff;
        updateCommonAncestor();
    }

    void setEnd(DNode end, int off) {
        endNode = end;
        endOffset = off;
        updateCommonAncestor();
    }

    void setStart(DNode start, int off) {
        startNode = start;
        startOffset = off;
        updateCommonAncestor();
    }

    public void empty() {
        // Offsets keep their old values; toString returns null until both nodes are set again.
        commonAncestor = null;
        endNode = startNode = null;
        startSideNodes.clear();
        endSideNodes.clear();
    }

    protected DRange(DDocument doc) {
        this.document = doc;
    }
}
