/**
 * Plain holder for three public strings, null until assigned.
 */
final class OrderReply {
	public String first;
	public String second;
	public String third;
}
