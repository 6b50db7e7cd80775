// Linked node holding two positions and a cost
public class Node {
	
	public int startPos = 0;
	public int endPos = 0;
	public int cost;
	public Node next = null;
	public boolean visited = false;
	
	// Creates new node with specified values
	public Node(int p, int r, int c, Node n) {
		startPos = p;
		endPos = r;
		cost = c;
		// The new node links to n, which may be null to end the list.
		next = n;
	}
	
}
