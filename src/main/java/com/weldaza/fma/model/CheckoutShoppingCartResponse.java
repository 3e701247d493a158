package com.weldaza.fma.model;

import com.weldaza.realfc.R;

import java.math.BigDecimal;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents the CheckoutShoppingCart MindBody API response.
 */
public class CheckoutShoppingCartResponse extends BaseMindBodyResponse {

	private List<ClassData> classes;
	private List<Appointment> appointments;
	private List<ClassSchedule> enrollments;
	private ShoppingCart shoppingCart;

	public List<ClassData> getClasses() {
		return classes;
	}

	public void setClasses(List<ClassData> classes) {
		this.classes = classes;
	}

	public List<Appointment> getAppointments() {
		return appointments;
	}

	public void setAppointments(List<Appointment> appointments) {
		this.appointments = appointments;
	}

	public List<ClassSchedule> getEnrollments() {
		return enrollments;
	}

	public void setEnrollments(List<ClassSchedule> enrollments) {
		this.enrollments = enrollments;
	}

	public ShoppingCart getShoppingCart() {
		return shoppingCart;
	}

	public void setShoppingCart(ShoppingCart shoppingCart) {
		this.shoppingCart = shoppingCart;
	}

	@Override
	public int getHumanizedMessageResource() {
		// Pattern.matches must match the whole message, and the unescaped dots match any
		// character. Messages that match neither pattern fall through to the base class mapping.
		if (Pattern.matches("Payment (.*) must have a positive amount.", getMessage())) {
			return R.string.mbo_checkout_error;
		} else if (Pattern.matches("Payment method  does not allow for payments greater than .*", getMessage())) {
			return R.string.mbo_checkout_error_invalid;
		}

		return super.getHumanizedMessageResource();
	}
	
	/**
	 * Compares the input checkout payment total with the total the server calculated, both taken from the
	 * error message. If they differ by less than 0.50, the calculated total is returned.
	 * 
	 * @return the server's calculated price if it is within 0.50 of the input price. If there is an exception or price diff
	 * doesn't fulfill expectations, BigDecimal.ZERO is returned.
	 */
	public BigDecimal getPennyDiff() {
		// Message detail:
		// The input payment total (1.00) does not match the calculated total (0.50) for the entire cart.
		final Matcher matcher = Pattern.compile("The input payment total \\((.*)\\) does not match the calculated total \\((.*)\\) for the entire cart.")
				.matcher(getMessage());

		// The whole message must fit the pattern; any other message yields BigDecimal.ZERO.
		if (matcher.matches()) {
			final String inputPrice = matcher.group(1);
			final String calculatedPrice = matcher.group(2);
			
			// Both captured totals must be non-empty before they are parsed.
			if (inputPrice != null && inputPrice.length() > 0 && calculatedPrice != null && calculatedPrice.length() > 0) {
				BigDecimal inputPriceBig = BigDecimal.ZERO;
				BigDecimal calculatedPriceBig = BigDecimal.ZERO;
				
				try {
					inputPriceBig = new BigDecimal(inputPrice);
					calculatedPriceBig = new BigDecimal(calculatedPrice);
				} catch (NumberFormatException e) {
					// A captured value was not a number; the values parsed so far are kept.
				}
				
				// Example: input 1.00 and calculated 0.75 give a difference of 0.25, so 0.75 is
				// returned.
				final BigDecimal diffAbsolute = calculatedPriceBig.subtract(inputPriceBig).abs();
				// The comparison is strict: input 1.00 and calculated 0.50 differ by exactly 0.50,
				// so ZERO is returned.
				if (diffAbsolute.compareTo(BigDecimal.valueOf(0.5d)) < 0) {
					return calculatedPriceBig;
				}
				return BigDecimal.ZERO;
			}
		}

		return BigDecimal.ZERO;
	}

	@Override
	public String toString() {
		return "CheckoutShoppingCartResponse [classes=" + classes + ", enrollments=" + enrollments + ", appointments=" + appointments + ", shoppingCart=" + shoppingCart + ", getStatus()=" + getStatus() + ", getMessage()=" + getMessage() + ", getXmlDetail()=" + getXmlDetail() + ", getResultCount()="
				+ getResultCount() + ", getCurrentPageIndex()=" + getCurrentPageIndex() + ", getTotalPageCount()=" + getTotalPageCount() + "]";
	}
	
}
