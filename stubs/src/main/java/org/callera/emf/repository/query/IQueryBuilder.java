/*
 * Stand-in for the maker's org.callera.emf.repository.query.IQueryBuilder: a query on one column (feature)
 * with a simple value (equality) or a range (start/end values, each inclusive or not, either may be left out).
 */
package org.callera.emf.repository.query;

import org.eclipse.emf.ecore.EStructuralFeature;

public interface IQueryBuilder {

	IQueryBuilder column(EStructuralFeature column);

	IQueryBuilder simpleValue(Object value);

	IQueryBuilder rangeQuery();

	IQueryBuilder startValue(Object value, boolean inclusive);

	IQueryBuilder endValue(Object value, boolean inclusive);

	IQuery build();
}
