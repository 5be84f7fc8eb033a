/**
 * Exposes an effect's precomputed tables so another effect can reuse them.
 */
interface DataExchangeEffect{	
 public abstract Object[] getData();	
}
