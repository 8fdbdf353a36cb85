/*
 * Names a one-argument function from P to R as a Loader type.
 */
package locks

interface Loader<P, R> : Function1<P, R>
