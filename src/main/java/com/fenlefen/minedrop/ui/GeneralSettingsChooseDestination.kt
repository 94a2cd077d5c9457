/*
 * Function object that forwards each call to the view model's chooseDestination.
 */
package com.fenlefen.minedrop.ui

private class GeneralSettingsChooseDestination(private val viewModel: GeneralTransferActions) : () -> Unit {
    override fun invoke() = viewModel.chooseDestination()
}
