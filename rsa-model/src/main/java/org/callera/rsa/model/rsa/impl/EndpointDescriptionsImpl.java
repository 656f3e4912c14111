package org.callera.rsa.model.rsa.impl;

import java.util.Collection;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;
import org.callera.rsa.model.rsa.EndpointDescription;
import org.callera.rsa.model.rsa.EndpointDescriptions;
import org.callera.rsa.model.rsa.RSAPackage;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Endpoint Descriptions</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link org.callera.rsa.model.rsa.impl.EndpointDescriptionsImpl#getEndpointDescription <em>Endpoint Description</em>}</li>
 * </ul>
 *
 * @generated
 */
public class EndpointDescriptionsImpl extends MinimalEObjectImpl.Container implements EndpointDescriptions {
	/**
	 * The cached value of the '{@link #getEndpointDescription() <em>Endpoint Description</em>}' containment reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getEndpointDescription()
	 * @generated
	 * @ordered
	 */
	protected EList<EndpointDescription> endpointDescription;

	protected EndpointDescriptionsImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return RSAPackage.Literals.ENDPOINT_DESCRIPTIONS;
	}

	@Override
	public EList<EndpointDescription> getEndpointDescription() {
		if (endpointDescription == null) {
			endpointDescription = new EObjectContainmentEList<EndpointDescription>(EndpointDescription.class, this, RSAPackage.ENDPOINT_DESCRIPTIONS__ENDPOINT_DESCRIPTION);
		}
		return endpointDescription;
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case RSAPackage.ENDPOINT_DESCRIPTIONS__ENDPOINT_DESCRIPTION:
				return ((InternalEList<?>)getEndpointDescription()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case RSAPackage.ENDPOINT_DESCRIPTIONS__ENDPOINT_DESCRIPTION:
				return getEndpointDescription();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case RSAPackage.ENDPOINT_DESCRIPTIONS__ENDPOINT_DESCRIPTION:
				getEndpointDescription().clear();
				getEndpointDescription().addAll((Collection<? extends EndpointDescription>)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case RSAPackage.ENDPOINT_DESCRIPTIONS__ENDPOINT_DESCRIPTION:
				getEndpointDescription().clear();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case RSAPackage.ENDPOINT_DESCRIPTIONS__ENDPOINT_DESCRIPTION:
				return endpointDescription != null && !endpointDescription.isEmpty();
		}
		return super.eIsSet(featureID);
	}

} //EndpointDescriptionsImpl
