/*
 * Visitor with separate callbacks for text nodes, object elements and other elements.
 */
package ice.pilots.html4;

interface NodeVisitor {
     void visitTextNode(DTextNode node);
     void visitObjectElement(DElement node);
     void visitElement(DElement node);
}
