/*
 * Declares an empty class with no members, base type or behaviour.
 */
package com.galbetra.weddingplanner.fragments

class ContactDetailCategoriesFragment
{

}
