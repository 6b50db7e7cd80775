// Linked node holding two positions and a cost
public class Node {
	
	public int col = 0;
	public int row = 0;
	public int cost;
	public Node parent = null;
	public boolean reachable = false;
	
	// Creates new node with specified values
	public Node(int p, int r, int c, Node n) {
		col = p;
		row = r;
		cost = c;
		// The new node links to n, which may be null to end the list.
		parent = n;
	}
	
}
