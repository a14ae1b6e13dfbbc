/*
 * Prints "Total: 25", since buy returns 5 per unit: 10 for two apples plus 15 for three pears.
 */
package com.example;

/**
 * The README's example application; example/agent.properties instruments buy.
 */
public class Shop {

	public int buy(String item, int quantity) {
		return 5 * quantity;
	}

	public static void main(String[] args) {
		Shop shop = new Shop();
		System.out.println("Total: " + (shop.buy("apple", 2) + shop.buy("pear", 3)));
	}
}
