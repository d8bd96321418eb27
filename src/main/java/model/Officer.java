package model;

/** A company officer from the profile. */
public class Officer {
	public String name, title, age, yearBorn, totalPay;
}
