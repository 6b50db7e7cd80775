// Linked node holding two positions and a cost
public class Node {
	
	public int col = 0;
	public int row = 0;
	public int cost;
	public Node parent = null;
	public boolean reachable = false;
	
	// Creates new node with specified values
	public Node(int col, int row, int cost, Node parent) {
		this.col = col;
		this.row = row;
		this.cost = cost;
		// The new node links to parent, which may be null to end the list.
		this.parent = parent;
	}
	
}
